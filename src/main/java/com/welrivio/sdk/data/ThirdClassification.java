package com.welrivio.sdk.data;

/**
 * 三级分类
 */
public class ThirdClassification {
	private String id;
	private String name;

	public ThirdClassification(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
