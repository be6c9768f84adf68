/*
 * Plain record of one word: its id, study state and scores, its English and Chinese text, related
 * forms, audio and video names, links to related words, exercise rows and an optional image.
 * Integer scores and ids start at -1 while text fields start empty.
 */
package cn.lorrabex.app.userdata;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class WordData{
    public int wordid = 0;
    public int inwordbook;//是否在单词本中
    public int worddone = -1;//无记录，为-1
    public String readscore = "-1";//-1 未测试
    /**
     * Each readscore/writescore text field has an int twin that also starts at -1.
     */
    public int readscore5 = -1;
    public String writescore = "-1";
    public int writescore5 = -1;
    public int ex1score5 = -1;
    public int ex1score = -1;
    public int ex2score5 = -1;
    public int ex2score = -1;
    public String donestr = "未学";
    public String worden = "";
    public String wordcn = "";
    public String phonetic = "";
    public String antonym = "";
    public String synonym = "";
    public String collocation = "";
    public String example = "";
    public String example_audio = "";
    public String textbook = "";
    public String textbook_audio = "";
    public String spelling = "";
    public String audio0 = "";//音标
    public String audio1 = "";//纯单词拼读
    public String video = "";
    public String videourl = "";
    public String videobrush = "";
    public String derived = "";
    public String forms = "";
    public String note = "";
    public String difference = "";
    public String wordgroup = "";
    public int similar_id = -1;        //近形词id
    public int wordgroup_id = -1;      //近义词id
    public String wordfun = "";        //词组用法
    public String wordroot = "";     // 词根
    public String prefix = "";       //  前缀
    public String suffix = "";       // 后缀
    public String wordfrom = "";      //单词来源
    /**
     * Null until assigned; nothing here creates the list.
     */
    public ArrayList<HashMap<String, Object>> exercise;
    /**
     * Holds a decoded image in memory, null by default.
     */
    public Bitmap wordbmp;
    public int examplescore = -1;
    /**
     * Index into exercise, -1 while no exercise is selected.
     */
    public int curexer_index = -1;
}
