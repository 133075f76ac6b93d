/*
 * Represents one image recommendation: an id, a type that matches one of the two constants, a
 * content string, and a bitmap fetched for it. parse builds one from a three-line text record.
 * requestImageFromServer fetches the cover asynchronously by id and reports success through the
 * OnDownloader callback. writeImageToLocal caches the bitmap as an .iqijpg file under the
 * recommendation image folder, and loadImageFromLocal reads that file back, first renaming any
 * older .jpg file for the same id to the new name.
 */
package com.welrivio.sdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageRecommendation
{
    private static final String TAG = "ImageRecommendation"; 
    
    public static final int TYPE_CMBOOK = 0; 
    public static final int TYPE_SUBJECT = 1; 

    private int id;
    private int type;
    private String content;

    /**
     * Null until a server request or a local load succeeds.
     */
    private Bitmap image;
    
    /**
     * -1 marks an unset id and type.
     */
    public ImageRecommendation(){
    	setId(-1);
        setType(-1);
        setContent(null);
    }
    
    public ImageRecommendation(
            int id,
            int type,
            String content)
    {
        setId(id);
        setType(type);
        setContent(content);
    }
    
    /**
     * The request path depends on Configure.getThirdId(): one value selects a variant path that
     * also carries that id. The callback stores the result even when it is null, and it reports
     * true only for a non-null bitmap.
     */
    public void requestImageFromServer(final OnDownloader onDownloader) {
    	String url = null;
    	if("smallfash".equals(Configure.getThirdId())){
    		url = "http://wap.reader.example/third_client/client_image_recommendations/show_cover/" + this.id + "/"
                    + Configure.getThirdId();
    	}else{
    		url = "http://wap.reader.example/ebook/client_image_recommendations/show_cover/" + this.id;
    	}
        
        Http.httpRequestImageAsyn(
                url,
                new OnHttpImageRequestResult() {
                    @Override
                    public void onHttpRequestResult(Bitmap result)
                    {
                        image = result;
                        onDownloader.onDownload(image != null);
                    }
                });
    }
    
    /**
     * Expects exactly three newline-separated fields, id, type and content; e.g. "42\n1\nhello"
     * gives id 42 and type 1. Any other field count returns null, so content that contains its own
     * newline also yields null, and a non-numeric id or type makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static ImageRecommendation parse(String recommendationString)
    {
        ImageRecommendation recommendation;
        String[] splits = recommendationString.split("\n");
        if(splits.length != 3)
        {
            recommendation = null;
        }
        else
        {
            int id = Integer.parseInt(splits[0]);
            int type = Integer.parseInt(splits[1]);
            String content = splits[2];

            recommendation = new ImageRecommendation(
                id,
                type,
                content);
        }
        
        return recommendation;        
    }
    
    /**
     * Moves a cached .jpg to the .iqijpg name before reading, so both the old and the new cache
     * names load. If neither file exists, the open fails, the error is printed and image keeps its
     * previous value.
     */
    public void loadImageFromLocal()
    {
    	String oldimageFile = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "recommendation_image" + File.separator + id + ".jpg";
        String newimageFile = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "recommendation_image" + File.separator + id + ".iqijpg";
        
        File dir = new File(oldimageFile);	// 将.jpg文件改名为.iqijpg
        if (dir.exists())
        	dir.renameTo(new File(newimageFile));
        
        try
        {
            FileInputStream fis = new FileInputStream(newimageFile);
            try
            {
                image = BitmapFactory.decodeStream(fis);
            }
            finally
            {
                fis.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing when no image is held; otherwise it creates the folder as needed and writes a
     * JPEG at quality 100 to the same .iqijpg path that loadImageFromLocal reads.
     */
    public void writeImageToLocal()
    {
        Log.i(TAG, "writeImageToLocal()");
        if(image != null)
        {
        	String imageDir = Configure.getRootdir() + File.separator + "recommendation" + File.separator + "recommendation_image";
            try
            {
                File dir = new File(imageDir);
                if(!dir.exists())
                {
                    dir.mkdirs();
                }
                
                OutputStream outputStream = new FileOutputStream(imageDir + File.separator + id + ".iqijpg");
                try
                {
                    image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                }
                finally
                {
                    outputStream.close();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public Bitmap getImage()
    {
        return image;
    }
    
    public void setImage(Bitmap image)
    {
        this.image = image;
    }
}
