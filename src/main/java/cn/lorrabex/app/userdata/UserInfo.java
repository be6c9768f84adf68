/*
 * Keeps one process-wide object of the current user's settings and session values, and mirrors
 * each setting into the "KCKSFiles" preferences. Each setter first updates the field, so in-memory
 * reads see the new value at once, then writes the same value with apply, which saves
 * asynchronously; setFakeLogin instead uses a synchronous commit and has no field. Nothing here
 * loads the saved values back into the fields, and getFakeLogin reads its flag straight from the
 * preferences on each call.
 */
package cn.lorrabex.app.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static UserInfo f_User = null;
    public int m_UserID = 0;
    public int m_loginType = 0;
    public boolean m_openAudio = true;
    public boolean m_letterSound = false;
    public boolean m_autoNext = true;
    public int m_autoNextInterval = 0;
    /**
     * Defaults: auto-next on, interval 0 and one repeat.
     */
    public int m_autoNextRepeat = 1;
    public int Logintimes = 0;
    /**
     * Plain holder for one advertisement entry; its fields are null or 0 until filled.
     */
    public static class advInfo{
        public String advertimg;
        public String advertlink;
        public String advimgurl;
        public int advtype;
        public int opentype;
    }
    public ArrayList<advInfo> advList;
    public boolean m_newuser;
    public String m_WXstate;
    public String m_CurTradeNo;
    /**
     * Starts empty; nothing in this class fills it.
     */
    public Map<String, String> paraList = new HashMap<>();
    public int m_Studystate;

    /**
     * Private, so getInstance is the only way to get an object.
     */
    private UserInfo() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UserInfo getInstance() {
        if (f_User == null) {
            f_User = new UserInfo();
        }
        return f_User;
    }

    @Override
    public void finalize() {

    }

    /**
     * Not cached in a field; returns false when the key was never written.
     */
    public boolean getFakeLogin(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        return sp.getBoolean("FakeLogin", false);
    }

    /***
     * 自动播放下一首设置
     ***/
    public void setAutoNext(Context ctx, boolean autonext) {
        m_autoNext = autonext;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("AutoNext", autonext);
        e.apply();
    }

    public void setAutoNextInterval(Context ctx, int autoInterval) {
        m_autoNextInterval = autoInterval;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("AutoNextInterval", autoInterval);
        e.apply();
    }

    public void setAutoNextRepeat(Context ctx, int repeat) {
        m_autoNextRepeat = repeat;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("AutoNextRepeat", repeat);
        e.apply();
    }

    @SuppressLint("ApplySharedPref")
    public void setFakeLogin(Context ctx, boolean bfake) {
        android.content.SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("FakeLogin", bfake);
        e.commit();
    }

    /**
     * Zero is ignored, and an unchanged id skips the write; for example with m_UserID 5,
     * setID(ctx, 5) returns at once, while setID(ctx, 7) sets 7 and saves it under "UserID".
     */
    public void setID(Context ctx, int nUserID) {
        if (nUserID == 0) return;
        if (m_UserID == nUserID) {
            return;
        }

        m_UserID = nUserID;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("UserID", nUserID);
        e.apply();
    }

    public void setOpenAudio(Context ctx, boolean bopen) {
        m_openAudio = bopen;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("OpenAudio", bopen);
        e.apply();
    }

    public void setletterSound(Context ctx, boolean bopen) {
        m_letterSound = bopen;
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // Saves the field just assigned from bopen, so the stored value equals the argument.
        e.putBoolean("LetterSound", m_letterSound);
        e.apply();
    }

}
