package com.calbedor.persistent;

/**
 * 侧滑菜单的一项
 */
public class AppMenu {
	// 菜单类型，点击时据此区分
	public int type;
	// 图标资源id
	public int iconId;
	// 标题
	public String title;
}
