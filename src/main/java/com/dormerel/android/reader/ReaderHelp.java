/*
 * Static help screen: a fixed HTML text describing reading gestures and download notes is rendered
 * into a TextView, and the back button finishes the activity.
 */
package com.dormerel.android.reader;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evtetro.novel.R;

public class ReaderHelp extends Activity {
	TextView txt_help;
    Button reader_help_back;
    String help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reader_help);
        
        
        txt_help = (TextView) findViewById(R.id.txt_help);
        reader_help_back = (Button) findViewById(R.id.reader_help_back);
        
	    // Html.fromHtml turns the strong, br and font tags into styled text; the text is a
	    // hard-coded literal, not a string resource.
	    txt_help.setText(Html
				.fromHtml("<strong>说下阅读器使用说明</strong><br />"
						+ "1、调节屏幕亮度调节，阅读时单手指上下滑动屏幕。<br>"
						+ "2、翻页，阅读时单手指左右滑动屏幕。<br>"
						+ "3、章节切换，阅读时双手指左右滑动屏幕。<br>"
						+ "4、阅读时双手指上滑删除本书，双指指下滑切换背景图<br>"
						+ "5、<strong>下载说明</strong>说下阅读器目前支持格式(txt/epub)2种请下载txt和epu格式的书籍，<br />"
						+ "如你手机装有解压软件可以下载rar/zip格式自行解压。下载后请到(内存卡/ShuoXiaNet/Download/rar)目录下查找。如你手机没内存卡或不支持内存卡，将无法下载书籍。如下载时提示200错误无法下载时请到下载管理器中删除此任务，重新下载。如提示206请到下载管理器中重新开始下载等待下载完成在返回。或者重新换个下载节点。<br>更多问题请加<font color='#0066FF'>QQ：123456789</font>交流。寻求小说网站合作。有意者请加群联系群主。"));
	    // Back closes only this screen and returns to whichever activity started it.
	    reader_help_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    }
}
