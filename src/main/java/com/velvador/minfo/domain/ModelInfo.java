/*
 * Carries a name, a description and two int values for one model entry, set together by the
 * four-argument constructor or one at a time after the empty one.
 */
package com.velvador.minfo.domain;

public class ModelInfo extends Domain {
	private int modelIcon;
	private int modelBg;
	private String modelName;
	private String modelDes;

	public ModelInfo() {
	}

	/**
	 * The arguments run name, description, icon, background, which is not the field order;
	 * swapping the two ints still compiles.
	 */
	public ModelInfo(String modelName, String modelDes, int modelIcon,
			int modelBg) {
		this.modelName = modelName;
		this.modelDes = modelDes;
		this.modelIcon = modelIcon;
		this.modelBg = modelBg;
	}

	public int getModelBg() {
		return modelBg;
	}

	public String getModelDes() {
		return modelDes;
	}

	public int getModelIcon() {
		return modelIcon;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelBg(int modelBg) {
		this.modelBg = modelBg;
	}

	public void setModelDes(String modelDes) {
		this.modelDes = modelDes;
	}

	public void setModelIcon(int modelIcon) {
		this.modelIcon = modelIcon;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

}
