/*
 * Base grid item holding the display and layout fields shared by cells. getView returns null here,
 * so subclasses must build the view, and isEnabledAt returns the enabled field whatever the
 * position.
 */
package com.evritec.vidn.fb.grid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GridItem {
    public Object data;
    public int width;  // 该条目的宽度, 0表示未定义
    public int minHeight;  // 该条目的最小高度, 0表示未定义
    public int backgroundColor;  // 该条目的背景颜色, 0表示未定义
    public String title;  // 主标题
    public String subtitle;  // 副标题
    public String badge;  // 徽章文本
    public boolean visible = true;
    public boolean enabled = true;  // 该条目是否可用
    public boolean selectable = true;
    public int offsetX = 0;
    public int offsetY = 0;
    public int marginStart = 0;
    public int marginEnd = 0;

    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }


    public boolean isEnabledAt(int position) {
        return enabled;
    }
}
