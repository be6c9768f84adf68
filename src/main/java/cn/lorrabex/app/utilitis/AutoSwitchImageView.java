/*
 * An image view that cycles through drawable resource ids, fading each change out and in, with 5.5
 * seconds between changes. Setters choose the images, random or sequential order and wrap-around;
 * startTask posts a MyTask, whose run fades out, moves the index, fades in and then posts itself
 * again. Call setIsRandom before setImages if the first image should also be random. In sequential
 * order without wrap-around the cycle ends on the last image.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

public class AutoSwitchImageView extends AppCompatImageView {
    private int[] images;
    /**
     * Position in images of the image now shown.
     */
    private int index;
    private boolean isRandom;
    private boolean isCircle;
    /**
     * Delay in milliseconds from the end of a fade-in, or from startTask, to the next switch.
     */
    private static final long  AUTO_SWITCH_TIME = 5500;
    /**
     * The live task; switchWithAnim compares against it before posting again.
     */
    private MyTask imagetask;

    public AutoSwitchImageView(Context context) {
        super(context,null);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * One switch per run; it posts itself again only through switchWithAnim.
     */
    public class MyTask implements Runnable{

        @Override
        public void run() {
            // Stops only in sequential order without wrap-around at the last image; for example
            // with 3 images and index 2 it returns without fading, while random order never stops
            // here.
            if (!isRandom && index==images.length-1 && !isCircle) {
                removeCallbacks(this);
                return;
            }
            switchWithAnim(this);
        }
        public void start() {
            postDelayed(this, AUTO_SWITCH_TIME);
        }
    }

    /**
     * The task is re-posted only after the fade-in ends, and only while it is still the current
     * task, so a stopped or replaced task starts no further fade.
     */
    private void switchWithAnim(final MyTask task) {
        // fillAfter keeps the view transparent after the 830 ms fade-out until the fade-in starts.
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setFillAfter(true);
        alphaAnim.setDuration(830);//透明度动画时长
        startAnimation(alphaAnim);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(isRandom) {
                    // A random pick can repeat the image already shown.
                    index = new Random().nextInt(images.length);
                }else if(index == images.length-1 && isCircle) {
                    index = 0;
                }else {
                    index ++ ;
                }
                setImageResource(images[index]);

                AlphaAnimation amin = new AlphaAnimation(0, 1);
                amin.setDuration(830);//透明度动画时长
                amin.setFillAfter(true);

                startAnimation(amin);
                amin.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (task == imagetask)
                            postDelayed(task, AUTO_SWITCH_TIME);
                    }
                });

            }
        });
    }

    public AutoSwitchImageView setImages(int[] images) {
        this.images = images;
        // The start index is random only if isRandom was set beforehand; with null or empty images
        // the index is 0 and no image is set.
        index = (isRandom && images != null && images.length > 0)?new Random().nextInt(images.length):0;
        if(images != null && images.length > 0){
            setImageResource(images[index]);
        }
        return this;
    }

    public AutoSwitchImageView setIsCircle(boolean isCircle) {
        this.isCircle = isCircle;
        return this;
    }

    /**
     * Only caps the size; the image view applies these limits when adjustViewBounds is on.
     */
    public void setMeasure(int width, int height) {
        setMaxWidth(width);
        setMaxHeight(height);
    }

    public AutoSwitchImageView setIsRandom(boolean isRandom) {
        this.isRandom = isRandom;
        return this;
    }

    /**
     * Does nothing without images, and cancels any pending task first so only one chain of
     * switches runs.
     */
    public void startTask() {
        if (images == null || images.length == 0) {
            return;
        }
        if (imagetask != null) {
            removeCallbacks(imagetask);
            imagetask = null;
        }
        // A fade still running for the old task will not post again, since it is no longer
        // imagetask.
        imagetask = new MyTask();
        imagetask.start();
    }

    /**
     * Removes the pending post; a fade already running still changes the image but does not post
     * again.
     */
    public void stopTask() {
        if (imagetask != null){
            removeCallbacks(imagetask);
            imagetask = null;
        }
    }
}
