package cn.lorrabex.app.columns.tingxie;

/**
 * One dictation row. fullfile0 and fullfile1 are each a path in the audio directory or empty, and
 * index is the row's position in load order.
 */
public class DictationItem {

    public String word;
    public int index;
    public String fullfile0; //audio full path
    public String fullfile1; //audio full path

}
