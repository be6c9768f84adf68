/*
 * Draws a vertically scrolling list of dictation words centred in the view, highlights the current
 * row, and steps a MediaPlayer through each word's audio files. A caller fills the list with
 * setlist, then calls resetContent once the view has a size; that call fixes the text size, row
 * height and scroll origin. Next is then polled to play, repeat and advance. offsetY is the
 * baseline of row 0, and drawing, dragging, tap hit-testing and rollSpeed all read it;
 * setStartPosition moves it so the current row sits one line below the centre.
 */
package cn.lorrabex.app.columns.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.lorrabex.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DictationView extends View {



    public Paint paintDEF,paintHL;
    public Paint paintBKFill,paintBKStroke;
    private ArrayList<DictationItem> wordlist;
    /**
     * Half the view's width and height, set in onSizeChanged; text is centred at mX and mY*2 is
     * used as the view height.
     */
    private float mX, mY;
    /**
     * Text size for both paints, chosen in resetContent so the widest word fits.
     */
    private int SIZEWORD;
    /**
     * touchY holds the previous event's y, so a drag applies only the change since then; offsetY
     * is row 0's baseline, so row i's baseline is offsetY + i*lineHeight.
     */
    private float touchY,offsetY;
    private static final int DEF_WORD_SIZE=40;
    public MediaPlayer player;
    private boolean bRepeat;
    private int mrepeat,speed;
    private int minterval;
    private int wordIndex=0;
    /**
     * repeatCount counts plays started for the current word; playInterval grows by 100 on each
     * idle Next call; isFinish marks that the idle gap has begun.
     */
    private int repeatCount,playInterval;
    private boolean isFinish;
    private long startStamp;
    private float startRawX,startRawY;
    /**
     * Distance from the text baseline up to the vertical centre of the text box, used to centre
     * the highlight band on a row.
     */
    private float f_Fontdis;
    private int lineHeight;


    public DictationView(Context context) {
        super(context);
        init();
    }

    public DictationView(Context context, AttributeSet aset) {
        super(context, aset);
        init();
    }

    /**
     * Starts at 40 and lowers the size by one until the text, measured with paintHL, fits the
     * width minus horizontal padding, stopping at 1; paintHL is left at the returned size.
     */
    private float refitText(String text, int textWidth){
        float trySize = DEF_WORD_SIZE;
        int textWidthWithoutPadding = textWidth
                - getPaddingLeft()-getPaddingRight();
        paintHL.setTextSize(trySize);
        while((trySize > 1) && (paintHL.measureText(text) > textWidthWithoutPadding)){
            trySize--;
            if(paintHL.measureText(text)/textWidthWithoutPadding<1){
                break;
            }
            if(trySize>1){
                paintHL.setTextSize(trySize);
            }else{
                break;
            }

        }
        return trySize;
    }

    /**
     * Each idle call adds 100 to playInterval, so with the default 1000 a play starts on the tenth
     * idle call after the last one ended; the first idle call after playback only zeroes the
     * count. Returns true when there is no player, or when the last word has used all its plays
     * and list repeat is off.
     */
    public boolean Next(){
        boolean iread;
        if(player==null){
            return true;
        }
        if (!player.isPlaying()) {
            if(isFinish){
                playInterval +=100;
            }else{
                isFinish=true;
                playInterval=0;
            }
            if(repeatCount<mrepeat){
                if (playInterval>= minterval) {
                    DictationItem oWrd = wordlist.get(wordIndex);
                    // Even plays use fullfile0 and odd plays fullfile1, falling back to the other
                    // path when the chosen one is 3 characters or shorter; with mrepeat 2 a word
                    // plays file0, then file1, then moves on.
                    String mfullfile=(repeatCount%2==0)?oWrd.fullfile0:oWrd.fullfile1;
                    if(repeatCount%2==0){
                        if(oWrd.fullfile0.length()<=3){
                            mfullfile=oWrd.fullfile1;
                        }
                    }else{
                        if(oWrd.fullfile1.length()<=3){
                            mfullfile=oWrd.fullfile0;
                        }
                    }
                    if(mfullfile.length()>3){
                        try {
                            player.reset();
                            player.setDataSource(mfullfile);
                            player.prepare();
                            player.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Counted even when neither path is usable, so a word without audio still
                    // advances after mrepeat silent turns.
                    repeatCount++;
                }
                iread=false;
            }else{
                resetItem();
                if(wordIndex>=wordlist.size()-1){
                    wordIndex=0;
                    iread=!bRepeat;
                }else{
                    wordIndex++;
                    iread=false;
                }
                setStartPosition();
            }
        }else{
            isFinish=false;
            iread=false;
        }
        return iread;
    }

    /**
     * Afterwards the player is null and Next returns true on every call.
     */
    public void destroyplayer(){
        if(player!=null){
            if(player.isPlaying()){
                player.stop();
            }
            player.release();
            player=null;
        }
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Defaults: two plays per word, a 1000 ms gap, no list repeat.
     */
    public void init() {
        player=new MediaPlayer();
        wordlist = new ArrayList<DictationItem>();
        bRepeat=false;

        mrepeat=2;
        minterval=1000;

        paintDEF = new Paint();
        paintDEF.setTextAlign(Paint.Align.CENTER);
        paintDEF.setColor(Color.GRAY);
        paintDEF.setAntiAlias(true);
        paintDEF.setDither(true);
        paintDEF.setAlpha(180);

        paintHL = new Paint();
        paintHL.setTextAlign(Paint.Align.CENTER);
        paintHL.setColor(getResources().getColor(R.color.colorLightBlack));
        paintHL.setAntiAlias(true);
        paintHL.setDither(true);
        paintHL.setAlpha(255);

        paintBKFill = new Paint();
        paintBKFill.setStrokeWidth(5f);
        paintBKFill.setColor(getResources().getColor(R.color.colorAccentHalf));
        paintBKFill.setStyle(Paint .Style.FILL);

        paintBKStroke = new Paint();
        paintBKStroke.setStrokeWidth(5f);
        paintBKStroke.setColor(getResources().getColor(R.color.colorAccent));
        paintBKStroke.setStyle(Paint .Style.STROKE);
    }

    /**
     * Each row's band is its centre (baseline minus f_Fontdis) plus or minus half a line, trimmed
     * by 4 px at each end; with lineHeight 80 a band is 72 px tall. A hit selects that row, resets
     * its plays and scrolls it to the start position.
     */
    public void onClick(float tapY) {
        float top=offsetY -f_Fontdis - lineHeight /2.0f+4,bottom=offsetY - f_Fontdis + lineHeight /2.0f-4;
        for(int i=0;i<wordlist.size();i++) {
            float y1=top+i*lineHeight,y2=bottom+i*lineHeight;
            if(tapY>y1&&tapY<y2){
                resetItem();
                this.wordIndex=i;
                setStartPosition();
                invalidate();
                break;
            }
        }
    }

    @Override
     public void onDraw(Canvas canvas) {
        if(wordlist.size()>0){
            DictationItem oWrd=wordlist.get(wordIndex);
            float top=offsetY -f_Fontdis - lineHeight /2.0f+4,bottom=offsetY - f_Fontdis + lineHeight /2.0f-4;
            canvas.drawRect(1,top+ lineHeight *wordIndex,mX*2,bottom+ lineHeight *wordIndex,paintBKFill);
            canvas.drawRect(1,top+ lineHeight *wordIndex,mX*2,bottom+ lineHeight *wordIndex,paintBKStroke);
            canvas.drawText(oWrd.word,mX, offsetY + lineHeight *wordIndex, paintHL);
            // Rows below stop once the previous row's baseline is past mY*2, the view height.
            for (int i=wordIndex+1;i<wordlist.size();i++) {
                oWrd=wordlist.get(i);
                if((i-1)*lineHeight+ offsetY>mY*2) break;
                canvas.drawText(oWrd.word,mX, offsetY + lineHeight *i, paintDEF);
            }
            // Rows above stop at the first baseline above the top edge.
            for (int i=wordIndex-1;i>=0;i--) {

                if(lineHeight*i+ offsetY <0) break;
                oWrd=wordlist.get(i);
                canvas.drawText(oWrd.word,mX, offsetY + lineHeight *i, paintDEF);
            }
        }
        super.onDraw(canvas);
    }



    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mX = (w * 0.5f);  // remember the center of the view
        mY = (h * 0.5f);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float rawx=event.getRawX(),rawy=event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRawX=rawx;startRawY=rawy;
                startStamp =System.currentTimeMillis();

                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll by the change since the last event; touchY is set to y at the end of
                // every event.
                float dy=y-touchY;touchY=dy;
                float offtemp=offsetY+dy;
                // A move is refused unless the last row's baseline stays more than SIZEWORD below
                // the top and row 0's baseline stays above the bottom.
                if(!(((wordlist.size()-1)*lineHeight -SIZEWORD+offtemp)>0)) break;
                if(!(offtemp<mY*2)) break;
                offsetY=offtemp;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Counts as a tap only if the finger moved under 2 raw pixels on each axis and
                // lifted within 1000 ms.
                if(x+getLeft() < getRight() && getTop()+y < getBottom()
                        && Math.abs(rawx-startRawX)<2 && Math.abs(rawy-startRawY)<2
                        && (System.currentTimeMillis()< startStamp +1000) ){
                    onClick(y);
                }
                break;
        }
        touchY=y;  // return true to keep receiving the rest of the gesture
        return true;
    }

    /**
     * Needs the view sized, since it uses getWidth and mY. The widest word is measured at
     * paintHL's current size and refitted, and lineHeight becomes twice the fitted size: 40 gives
     * 80. With height 800, row 0's baseline becomes 400 + 80 = 480.
     */
    public void resetContent(int ispeed) {
        this.speed=ispeed;
        wordIndex=0;
        resetItem();

        //find longest
        float maxlen=0;
        String szline="";
        for (int i=0;i<wordlist.size();i++){
            DictationItem oWrd=wordlist.get(i);
            if(maxlen<paintHL.measureText(oWrd.word)){
                szline=oWrd.word;
                maxlen=paintHL.measureText(szline);
            }
        }
        float trySize=refitText(szline,getWidth());
        SIZEWORD=Math.min((int)trySize,DEF_WORD_SIZE);
        paintHL.setTextSize(SIZEWORD);
        paintDEF.setTextSize(SIZEWORD);
        Paint.FontMetrics fm = paintHL.getFontMetrics();
        f_Fontdis = (fm.bottom - fm.top)/2 - fm.bottom;
        float LineSpacing=1f;
        lineHeight =(int)(trySize*LineSpacing)+SIZEWORD;
        offsetY =mY+ lineHeight;
    }

    /**
     * isFinish true makes the first idle Next call count toward the interval instead of only
     * zeroing it.
     */
    public void resetItem() {
        repeatCount = 0;playInterval=0;isFinish=true;
    }

    public Float rollSpeed() {
        // Signed distance of the current row from the center, divided by speed and clamped to
        // ±30. For example, 220 px below center with speed of 10 gives 22.
        float feadbackSpeed=(offsetY + lineHeight *wordIndex-mY)/speed;
        if(feadbackSpeed>30) feadbackSpeed=30;
        if(feadbackSpeed<-30) feadbackSpeed=-30;
        return feadbackSpeed;
    }

    /**
     * Takes seconds and stores milliseconds for comparison with playInterval.
     */
    public void setInterval(int value) {
        minterval =value*1000;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setRepeatTimes(int value) {
        mrepeat =value;
    }

    /**
     * Puts the current row's baseline at mY + lineHeight, because offsetY + wordIndex*lineHeight
     * then equals that.
     */
    public void setStartPosition() {
        offsetY =mY-(wordIndex-1)* lineHeight;
    }

    public void setifRepeat(boolean value) {
        bRepeat =value;
    }

    /**
     * Copies into the view's own list, so shuffling leaves the caller's order unchanged. wordIndex
     * is kept unless it falls outside the new list.
     */
    public void setlist(ArrayList<DictationItem> worditemlist,boolean isDisorder) {
        wordlist.clear();
        wordlist.addAll(worditemlist);
        if (wordIndex >= wordlist.size()) wordIndex = 0;//换了更短的单元时不越界
        if(isDisorder){
            Collections.shuffle(wordlist);
        }
    }

}
