/*
 * Holds the in-memory state of one selected textbook: its content flags, cover details, the list
 * of its units and the unit being studied. UnitInfo carries one unit's display text, counts,
 * loaded data rows and words, study position and per-level scores. The constructor also builds
 * three fixed units with negative ids (-100, -200, -300), kept in their own fields rather than in
 * m_unitlist. setBookID saves the chosen book id to the "KCKSFiles" preferences, and finalize
 * clears the loaded data of every unit the object holds.
 */
package cn.lorrabex.app.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import cn.lorrabex.app.columns.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;

public class BookInfo {
    public int m_BookID = 0; //数据库表中的Id
    public String m_BookName = "请选择您的课本";
    public String m_GradeSem = "您尚未选择课本";
    /**
     * The m_Has* fields are integer flags that all start at 0, so a fresh object reports none of
     * these parts.
     */
    public int m_Hasword = 0;
    public int m_Hasdiandu = 0;
    public int m_Hastext = 0;
    public int m_Hasexercise = 0;
    public int m_Hasdictation = 0;
    public int m_Hasspoken = 0;
    public int m_Hasvideo = 0;
    public int m_Haslistenning = 0;
    public int m_Hasnotes = 0;
    public int m_Hasdrycargo = 0;
    public int m_Haskewen = 0;
    public int m_Haspattern = 0;
    public int m_Hassongs = 0;
    public int m_Hasdialog = 0;
    public int m_Hasgame = 0;
    public int m_AddLetter = 3;

    public int m_Booktype = 0;//课本类型
    public String m_bookPhoto = "";//课本封面名称
    public String m_bookPhotourl = "";//课本封面地址
    public boolean m_actived = false;//课本是否已激活

    /**
     * Units of the book; finalize calls clearData on each one before emptying the list.
     */
    public ArrayList<UnitInfo> m_unitlist = new ArrayList<>();

    /**
     * One unit, or one of the three fixed units built by the BookInfo constructor.
     */
    public static class UnitInfo{
        public int _id = 0;
        public String unitname = "";//Unit名称
        public String unittitle = "";//标题
        public String namecn = "";//用于做对外名称显示
        public String unittext = "";
        public String photo = "";//图片名称
        public String photourl = "";//图片网址
        public int wordcount = 0;//生词数量
        public int videocount = 0;
        public String firstclassname = "";
        public int freecount = 0;
        public int page_start = -1;
        public int page_end = -1;
        public int hassection = 0;//是否显示分类
        public int is_word = 0;

        public int is_text = 0;
        public int is_exercise = 0;
        public int is_diandu = 0;
        public int is_pz = 0;
        public int is_notes = 0;//笔记
        public int is_lesson = 0;//是否有视频课
        public int is_video = 0;
        public int is_hb = 0;
        public int is_song = 0;
        public int is_pattern = 0;
        public String fullName = "";//page页显示标题
        public int userType = 0;
        /**
         * Loaded rows for this unit; only this list, not m_wordlist, is emptied by clearData.
         */
        public ArrayList<HashMap<String,Object>> m_datalist = new ArrayList<>();
        /**
         * Left null until assigned; nothing in this class creates or clears it.
         */
        public ArrayList<WordData> m_wordlist;
        public int StudyingPage = 1;//正在学习第几页
        public int StudyingIndex = -1;//上次学习的id
        public boolean done = false;

        public String rightrate = "";
        public int wrongcount = 0;

        /**
         * Every score starts at -1, the same value WordData uses for a score that has not been
         * tested.
         */
        public int ReadScore5 = -1;
        public int WriteScore5 = -1;
        public int UseScore5 = -1;
        public int TotalScore5 = -1;
        public int ReadScore4 = -1;
        public int WriteScore4 = -1;
        public int UseScore4 = -1;
        public int TotalScore4 = -1;
        public int ReadScore3 = -1;
        public int WriteScore3 = -1;
        public int UseScore3 = -1;
        public int TotalScore3 = -1;
        public int ReadScore2 = -1;
        public int WriteScore2 = -1;
        public int UseScore2 = -1;
        public int TotalScore2 = -1;
        public int ReadScore1 = -1;
        public int WriteScore1 = -1;
        public int UseScore1 = -1;
        public int TotalScore1 = -1;

        /**
         * Empties the rows and trims the backing array so its capacity is released too; the null
         * check matters because the field is public and may be set to null.
         */
        public void clearData(){
            if (m_datalist != null){
                m_datalist.clear();
                m_datalist.trimToSize();
            }
        }
    }
    /**
     * Separate from m_unitlist and null until assigned; finalize both clears and nulls it.
     */
    public ArrayList<UnitInfo> m_Studyingunitlist = null; //正在学习的Unit的数组
    public UnitInfo m_CurrentUnit = null; //当前Unit
    public int m_StudyingIndex = -1; //需要播放的id-保存当前学习的单词id

    public UnitInfo m_wordBookUnit;//单词本
    public UnitInfo m_favoriteSongUnit; //收藏歌曲的结构
    public UnitInfo m_findSongUnit; //查找歌曲的结构

    public boolean m_wordbookrefresh = true;
    public boolean m_videobookrefresh = true;
    public Dictionary.QueryWordData m_QueryWord = null;

    /**
     * The three fixed units get negative ids and userType 103, 104 and 105, and only the find-song
     * unit gets freecount 1, while every other field keeps the UnitInfo defaults.
     */
    public BookInfo(){
        m_wordBookUnit = new UnitInfo();
        m_wordBookUnit._id = -100;
        m_wordBookUnit.unitname = "WordBook";
        m_wordBookUnit.namecn = "单词本";
        m_wordBookUnit.fullName = "单词本";
        m_wordBookUnit.userType = 103;

        m_favoriteSongUnit = new UnitInfo();
        m_favoriteSongUnit._id = -200;
        m_favoriteSongUnit.unitname = "FavoriteSong";
        m_favoriteSongUnit.namecn = "收藏夹";
        m_favoriteSongUnit.fullName = "收藏夹";
        m_favoriteSongUnit.userType = 104;

        m_findSongUnit = new UnitInfo();
        m_findSongUnit._id = -300;
        m_findSongUnit.unitname = "FindSong";
        m_findSongUnit.namecn = "查找歌曲";
        m_findSongUnit.fullName = "查找歌曲";
        m_findSongUnit.userType = 105;
        m_findSongUnit.freecount = 1;
    }

    /**
     * Static, so it needs only a Context; commit writes synchronously before returning, which is
     * why the lint warning that prefers apply is suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public static void setBookID(Context ctx, int book) {
        // Uses the same "KCKSFiles" file as UserInfo, under the key "CurBook".
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("KCKSFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("CurBook", book);
        e.commit();
    }

    /**
     * Runs only if the garbage collector finalizes this object; it empties the unit data lists but
     * leaves each unit's m_wordlist as it is.
     */
    @Override
    public void finalize() {
        for (UnitInfo unit : m_unitlist ) {
            unit.clearData();
        }
        m_unitlist.clear();
        if (m_Studyingunitlist != null){
            m_Studyingunitlist.clear();
            m_Studyingunitlist = null;
        }
        m_wordBookUnit.clearData();
        m_favoriteSongUnit.clearData();
        m_findSongUnit.clearData();
    }
}
