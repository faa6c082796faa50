/*
 * Holds process-wide static state for the main screen: the SDK_WebApp activity, a school name, a
 * write time string, a teacher ID list and a drawable list, each with a plain getter and setter.
 * Nothing is synchronized. The getters return the stored lists themselves, so every caller shares
 * them and can change them.
 */
package com.vallara.service;

import android.graphics.drawable.Drawable;

import com.QuareTo.integrate.SDK_WebApp;

import java.util.ArrayList;
import java.util.List;

/**
 * mainActivity任务服务层
 */
public class MainActivityService {

    private static SDK_WebApp activity = null;
    /**
     * schoolName and writeTime start as empty strings, not null.
     */
    private static String schoolName = "";//学校名称
    private static String writeTime = "";
    /**
     * Null until setTeacherID is called, unlike drawables, which starts as an empty list.
     */
    private static List<String> teacherID = null;//老师编码
    private static List<Drawable> drawables = new ArrayList<>();

    public static SDK_WebApp getActivity() {
        return activity;
    }

    public static void setActivity(SDK_WebApp activity) {
        MainActivityService.activity = activity;
    }

    public static String getSchoolName() {
        return schoolName;
    }

    public static void setSchoolName(String schoolName) {
        MainActivityService.schoolName = schoolName;
    }

    public static String getWriteTime() {
        return writeTime;
    }

    public static void setWriteTime(String writeTime) {
        MainActivityService.writeTime = writeTime;
    }

    public static List<String> getTeacherID() {
        return teacherID;
    }

    public static void setTeacherID(List<String> teacherID) {
        MainActivityService.teacherID = teacherID;
    }

    public static List<Drawable> getDrawables() {
        return drawables;
    }

    public static void setDrawables(List<Drawable> drawables) {
        MainActivityService.drawables = drawables;
    }
}
