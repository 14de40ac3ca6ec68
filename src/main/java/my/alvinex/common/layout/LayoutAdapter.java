/*
 * Fits a fixed set of loading, update, error and quit views to the screen by scaling a 1334x750
 * design to the display height. adaptLayout reads the display height, stores a scale factor and
 * the derived layout size and text sizes in static fields, then looks each view up by resource
 * name and passes it to the helpers. The helpers only read those static fields, so a call made
 * before adaptLayout uses the design defaults (750x1334 layout, 18px text). Views that are not
 * found come through as null and are skipped.
 */
package my.alvinex.common.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.alvinex.common.config.ResourceLookup;
import my.alvinex.common.util.Logger;

/**
 * @category 界面适配,包含初始化界面尺寸,按钮尺寸大小,文本尺寸大小设置
 */
public class LayoutAdapter {
    /**
     * Reference height of the design; the scale factor is the real screen height divided by this
     * value.
     */
    private static float DESIGN_HEIGHT = 750.0f;
    private static float DESIGN_WIDTH = 1334.0f;
    /**
     * Stays 1.0 until adaptLayout runs, and is overwritten on each call.
     */
    private static float scalling = 1.0f;
    /**
     * Target layout size used by applyLayoutSize, in pixels; starts at the design size.
     */
    private static int layoutHeight = (int)DESIGN_HEIGHT;
    private static int layoutWidth = (int)DESIGN_WIDTH;
    /**
     * Base text sizes in pixels at design height; the m-prefixed copies hold the scaled values
     * that the helpers apply.
     */
    private static int normalButtonTextSise = 18;
    private static int mButtonTextSise = normalButtonTextSise;
    private static int normalTextSise = 18;
    private static int mTextSize = normalTextSise;
    public static void adaptLayout(Activity activity)
    {
        if(activity == null)
        {
            // The activity is needed both for the display and for finding views, so nothing is
            // changed and the static sizes keep their previous values.
            Logger.error("LayoutWindowAdapt \u521d\u59cb\u5316\u5931\u8d25,\u4f20\u5165\u7684activity\u4e3a\u7a7a");
            return;
        }
        WindowManager windowManager = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Only the height drives scaling; the screen width is not read at all.
        int height = display.getHeight();
        // Example: a 1080-pixel-high display gives 1080/750 = 1.44.
        scalling = height/DESIGN_HEIGHT;
        layoutHeight = height;
        // Width keeps the design aspect ratio (about 1.78 times the height): at 1.44 this is
        // (int)(1334*1.44) = 1920, and on screens narrower than that ratio it is wider than the
        // display.
        layoutWidth = (int)(DESIGN_WIDTH*scalling);
        // The cast truncates, so 18*1.44 = 25.92 becomes 25px.
        mTextSize = (int)(normalTextSise*scalling);
        mButtonTextSise = (int)(normalButtonTextSise*scalling);
        /** 调整自适应的布局 */
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"errorTipWnd_layout", ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity, "loading_rotate_layout",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity, "restartTipWnd_layout",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"updateloadingWnd",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"updateTipWnd_layout",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"logo_layout",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"sh_logo_layout",ResourceLookup.ResourceType.id)));
        applyLayoutSize((RelativeLayout)activity.findViewById(ResourceLookup.getIdentifier(activity,"quitGameWnd_layout",ResourceLookup.ResourceType.id)));
        /** 调整文本 */
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"downProgressLabel",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"updateDesc",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"errorTip_desc",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"errorTip_code",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"restartDesc",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"quitDesc",ResourceLookup.ResourceType.id)));
        scaleText((TextView)activity.findViewById(ResourceLookup.getIdentifier(activity,"quitTitle",ResourceLookup.ResourceType.id)));
        /** 更新按钮尺寸 */
        Button button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnupdate",ResourceLookup.ResourceType.id));
        // prepareButton has an empty body, so only the text size of each button changes.
        prepareButton(button);
        scaleButtonText(button);
        // The same local is reused for each button; each lookup replaces the previous one before
        // the helpers run.
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnupdateCancel",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnrestart",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnrestartlater",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"errorTip_btn",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnQuit",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
        button = (Button)activity.findViewById(ResourceLookup.getIdentifier(activity,"btnCancelQuit",ResourceLookup.ResourceType.id));
        prepareButton(button);
        scaleButtonText(button);
    }

    /**
     * @category 设置界面尺寸
     * @param layout 待更新的界面
     */
    public static void applyLayoutSize(RelativeLayout layout)
    {
        // Skipping null lets adaptLayout pass views whose resource name is not found in the
        // current activity.
        if(layout == null) return;
        // Requires the layout to sit inside a RelativeLayout parent; other parent params types
        // fail this cast with ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        params.height = layoutHeight;
        params.width = layoutWidth;
        // Setting the params again makes the view request a new layout pass with the new size.
        layout.setLayoutParams(params);
    }
    /** 按钮尺寸不做调整 */
    public static void prepareButton(Button button)
    {
    }
    /** 更新文本内容大小 */
    @SuppressLint("WrongConstant")
    public static void scaleButtonText(Button text)
    {

        if(text == null) return;
        // Pixel units are used because the size is already scaled from screen height, so no
        // further density scaling is wanted.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,mButtonTextSise);
    }

    /**
     * @category 文本尺寸设置
     * @param text 界面文本控件
     */
    public static void scaleText(TextView text)
    {
        if(text == null) return;
        // Same pixel-based sizing as buttons, using the separately scaled plain-text size.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,mTextSize);
    }

}
