package com.welrivio.sdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 二级分类，含其下的三级分类
 */
public class SecondClassification {
	private String id;
	private String name;
	private List<ThirdClassification> thirdList;

	public SecondClassification(String id, String name) {
		this.id = id;
		this.name = name;
		this.thirdList = new ArrayList<ThirdClassification>();
	}

	public void add(ThirdClassification third) {
		thirdList.add(third);
	}

	public String getName() {
		return name;
	}

	public List<ThirdClassification> getThirdList() {
		return thirdList;
	}
}
