package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.UCETB.Android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides utility methods for working with Dynamic Branding Colors
 */
public class Branding {

    private static final String logTag = Branding.class.getName();

    /**
     * All branding state is static and shared across the process. The setters replace these
     * references rather than merging into them.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();
    private static DynamicBrandingResponse brandingResponse;
    /**
     * An empty or null base path means no remote logo images are used.
     */
    public static String logoBasePath;
    public static String imagesDir = "/Images/";
    public static String storageDir;

    /**
     * Sets the color overrides. Colors should be given as a map of the R.color.* name and its color value.
     * @param color the map of dynamic branding color overrides
     */
    public static void setColorOverrides(Map<Integer, Integer> color) {
        // The given map is stored directly, so clearColorOverrides later empties the caller's map
        // too.
        colorOverrides = color;
    }

    //Parse the hex color string into an integer
    public static int parseHexColor(String color) {
        // Null or empty input yields opaque white, which applyBranding treats as "no override".
        int result = Color.WHITE;
        if (!TextUtils.isEmpty(color)) {
            // The first character is dropped unread, so input is expected as '#' plus hex digits.
            // Any remaining non-hex character makes parseLong throw NumberFormatException.
            String hexDigits = color.substring(1);
            // Parsed as long so that 8 digit values with a high alpha byte do not overflow
            int hexValue = (int) Long.parseLong(hexDigits, 16);
            // Six digits get full opacity added: "#336699" gives 0x336699 + 0xFF000000 =
            // 0xFF336699. Eight digits carry their own alpha, so "#80336699" stays 0x80336699.
            // Three-digit shorthand is not expanded: "#FFF" becomes 0xFF000FFF.
            int alpha = (hexDigits.length() > 6) ? 0 : 0xFF000000;
            result = alpha + hexValue;
        }

        return result;
    }

    /**
     * Returns a color integer associated with a particular resource ID. If the
     * specified color does not exist in our dynamic branding customizations,
     * we fall back to the default branding.
     * @param context the context to get resources from
     * @param id the id of the resource
     * @return the color associated with the id, or the default branding fallback
     */
    public static int getColor(Context context, int id) {
        // Overrides are keyed by resource id; an entry holding null counts as no override. With no
        // override, ContextCompat.getColor throws Resources.NotFoundException for an unknown id.
        return (colorOverrides.get(id) != null)
                ? colorOverrides.get(id)
                : ContextCompat.getColor(context, id);
    }

    /**
     * Sets the text overrides. Strings should be given as a map of name to map of language string
     * @param text the textual dynamic branding overrides
     */
    public static void setTextOverrides(Map<String, Map<String, String>> text) {
        textOverrides = text;
    }

    /**
     * Returns a translated string associated with a particular resource ID. If the
     * specified string does not exist in our dynamic branding customizations,
     * we fall back to the default language.  If the language does not exist,
     * we fall back to English.
     * @param context the context to get resources from
     * @param id the id of the resource
     * @return the string associated with the id, or the default branding fallback
     */
    public static String getString(Context context, int id) {
        String text = null;
        switch (id) {
            case R.string.broadworks_anywhere:
                // Only broadworks_anywhere has an override key. Every other id goes straight to
                // resources. An empty override counts as missing here.
                if (textOverrides.containsKey("BroadWorks Anywhere")) {
                    text = textOverrides.get("BroadWorks Anywhere").get(AppUtils.getLanguage());
                    if (TextUtils.isEmpty(text)) {
                        String englishText = textOverrides.get("BroadWorks Anywhere").get("en");
                        if (!TextUtils.isEmpty(englishText)) {
                            text = englishText;
                        }
                    }
                }
                break;
        }

        if (TextUtils.isEmpty(text)) {
            text = context.getResources().getString(id);
        }
        return text;
    }

    /**
     * Tints a switch component with a color.
     *
     * @param theSwitch the switch to tint
     * @param tintColor the color to tint the switch with
     */
    public static void tintSwitch(SwitchCompat theSwitch, int tintColor) {
        int thumbColorOn = tintColor;
        int trackColorOn = Branding.lighten(tintColor, 0.7f);

        int grayColor = Branding.getColor(AppUtils.getAppContext(), R.color.SymbolicGray);
        int thumbColorOff = Branding.lighten(grayColor, 0.9f);
        int trackColorOff = grayColor;

        int trackColorDisabled = Branding.lighten(grayColor,0.7f);
        int thumbColorDisabled = Branding.withAlpha(thumbColorOff, 0.3f);

        // ColorStateList takes the first matching row, so disabled must come before checked. A
        // disabled checked switch therefore shows the disabled colors, and the empty row is the
        // unchecked default.
        ColorStateList thumbTintList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{},
                },
                new int[]{
                        thumbColorDisabled,
                        thumbColorOn,
                        thumbColorOff
                });

        ColorStateList trackTintList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                        new int[]{},
                },
                new int[]{
                        trackColorDisabled,
                        trackColorOn,
                        trackColorOff
                });

        theSwitch.setThumbTintList(thumbTintList);
        theSwitch.setTrackTintList(trackTintList);
    }

    /**
     * Adds a translucency to this color.
     *
     * @param color the color to apply the alpha factor to
     * @param factor the translucency factor to set
     *
     * @return a color with the specified alpha factor applied
     */
    public static int withAlpha(int color, float factor) {
        // Only alpha is scaled: 255 * 0.3 = 76.5, which rounds to 77. RGB stays unchanged.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Lightens a particular color by a factor of 0 to 1.0
     *
     * @param color the color to add lightness to
     * @param amount amount to lighten the color by (0 to 1.0)
     *
     * @return a lightened color given the amount desired
     */
    public static int lighten(int color,float amount){
        int redValue = Color.red(color);
        // Each channel moves toward 255 by the given fraction: c * (1 - amount) + 255 * amount.
        // With amount 0.7, channel 0 becomes 178 and channel 100 becomes 208 after truncation.
        // Alpha is kept.
        redValue= (int) ((redValue*(1-amount)/255 + amount) * 255);
        int greenValue = Color.green(color);
        greenValue= (int) ((greenValue*(1-amount)/255 + amount) * 255);
        int blueValue = Color.blue(color);
        blueValue= (int) ((blueValue*(1-amount)/255 + amount) * 255);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, redValue, greenValue, blueValue);
    }

    /**
     * Darkens a particular color by subtracting the given value from each RGB component
     *
     * @param color the color to darken
     * @param rgbValue amount to subtract from each RGB component
     *
     * @return a darkened color given the amount desired
     */
    public static int darken(int color,float rgbValue){
        // No clamping happens here. Color.rgb drops the alpha, so the result is always opaque.
        int redValue = (int) (Color.red(color)-rgbValue);
        int greenValue = (int) (Color.green(color)-rgbValue);
        int blueValue = (int) (Color.blue(color)-rgbValue);
        return Color.rgb(redValue, greenValue, blueValue);
    }

    /**
     * Applies background colors of primary and content background to the given info overview page.
     *
     * @param context the context to resolve resources from
     * @param infoOverviewPage the info page view to apply styling to
     */
    public static void applyViewBackground(Context context, View infoOverviewPage) {
        Drawable background = infoOverviewPage.getBackground();
        applyDrawableColors(context, background, R.color.PrimaryBackground, R.color.ContentBackground);
    }

    /**
     * Applies the branding to the given button info object. This includes the appropriate
     * color styling for pressed, hovered, and default button states. The color specified is used
     * for the default button fill color.
     *
     * @param context context to resolve resources from
     * @param info the button view to apply styling to
     */
    public static void applyButtonBranding(Context context, Button info) {
        Drawable background = info.getBackground();
        // mutate() gives this background its own state, so the recolouring below does not spread
        // to other buttons inflated from the same drawable.
        background.mutate();
        // PrimaryBackground is used as the stroke color and selector_color as the second-state
        // color.
        applyStateDrawableColors(context, background, R.color.PrimaryButton,
                R.color.PrimaryButtonReverse, R.color.PrimaryBackground, R.color.selector_color);
    }

    /**
     * Applies color styling for a reverse button state in which the non-normal states read
     * PrimaryButtonReverse color, and the normal state reads PrimaryButton color
     *
     * @param context context to resolve resources from
     * @param info the button view to apply styling to
     */
    public static void applyReverseButtonBranding(Context context, Button info) {
        Drawable background = info.getBackground();
        //Swap the regular button highlight branding here
        applyDrawableColors(context, background, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * Applies branding to image buttons.
     *
     * @param context the context to resolve resources from
     * @param info the image button to apply the color styling to
     */
    public static void applyImageButtonBranding(Context context, ImageButton info) {
        Drawable background = info.getBackground();
        //Swap the regular button highlight branding here
        applyDrawableColors(context, background, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * Applies the branding for a given button info's fill and stroke colors.
     *
     * @param context the context to resolve resources from
     * @param info the button view to apply styling to
     */
    public static void applyButtonFillAndStroke(Context context, Button info) {
        // The cast requires a GradientDrawable background. A null background passes the cast and
        // is skipped.
        GradientDrawable d = (GradientDrawable)info.getBackground();
        if(d != null) {
            //Remove the stroke
            d.setStroke(0, Branding.getColor(context, R.color.PrimaryButton));


            d.setColor(Branding.getColor(context, R.color.PrimaryButton));
        }
    }

    /**
     * Applies branding for a given view info's stroke color
     *
     * @param context the context to resolve resources from
     * @param info the view to apply styling to
     */
    public static void applyViewStroke(Context context, View info) {
        GradientDrawable d = (GradientDrawable)info.getBackground();
        if(d != null) {
            // This stroke width is 2 raw pixels, not scaled by density.
            d.setStroke(2, Branding.getColor(context, R.color.PrimaryButton));
        }
    }


    /**
     * Applies branding for a given view's gradiant
     *
     * @param context the context to resolve resources from
     * @param view the view to apply styling to
     * @param startColor the resource id of the color to use as the start color
     * @param endColor the resource id of the color to use as the end color
     * @param x the relative x position of the gradient center, from 0 to 1 of the view's width
     * @param y the relative y position of the gradient center, from 0 to 1 of the view's height
     */
    public static void applyGradient(Context context, View view, int startColor, int endColor, float x, float y) {
        GradientDrawable d = (GradientDrawable)view.getBackground();
        if(d != null) {
            //Set the gradient colors
            int[] colors = {Branding.getColor(context, startColor), Branding.getColor(context, endColor)};
            d.setColors(colors);
            d.setGradientCenter(x, y);
            // Gradient radius only affects radial gradients. It is 150 px on tablets and the
            // drawable's own value elsewhere.
            if (context.getResources().getBoolean(R.bool.isTablet))
                d.setGradientRadius(150);
        }
    }

    public static void applyViewFill(Context context, View info, int color) {
        GradientDrawable d = (GradientDrawable)info.getBackground();
        if (d != null) {
            d.setColor(Branding.getColor(context, color));
        }

    }

    //Helper method that given the context, drawable, and the the color ids of what colors to set apply
    //the branding to the button and conditional colors
    /**
     * Applies colors for a given drawable.  All colors other than the last color given will be applied to all
     * states except for the "normal" state (pressed, focused, disabled, etc) that is the last color state added.
     *
     * @param context the context to resolve resources from
     * @param d the drawable to apply color states to
     * @param colorResourceIdOne the resource ID of the color to apply to all states except for the normal state
     * @param colorResourceIdTwo the resource ID of the color to apply to the normal state
     */
    public static void applyDrawableColors(Context context, Drawable d, int colorResourceIdOne, int colorResourceIdTwo) {
        // The -1 sentinels mean no stroke and no separate second-state color.
        applyStateDrawableColors(context, d, colorResourceIdOne, colorResourceIdTwo, -1, -1);
    }

    /**
     * Applies the fill color for a given button
     *
     * @param context the context to resolve resources from
     * @param b the button to apply the fill to
     */
    public static void applyButtonFill(Context context, Button b) {
        if (b != null) {
            Drawable drawable = b.getBackground();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable)drawable).setColor(Branding.getColor(context, R.color.PrimaryButton));

            }
        }
    }

    /**
     * Applies colors for a given state drawable.  All colors other than the last color given will be applied to all
     * states except for the "normal" state (pressed, focused, disabled, etc) that is the last color state added.
     *
     * @param context the context to resolve resources from
     * @param d the drawable to apply color states to
     * @param colorResourceIdOne the resource ID of the color to apply to all states except for the normal state
     * @param colorResourceIdTwo the resource ID of the color to apply to the normal state
     * @param strokeColorId the resource id of the stroke color to apply to the state
     */
    public static void applyStateDrawableColors(Context context, Drawable d, int colorResourceIdOne, int colorResourceIdTwo, int strokeColorId, int colorResourceIdThree) {
        /* The color drawables may be nested in a selector so they need to work
         * their way down the layers to apply the appropriate drawable. */
        StateListDrawable states = (StateListDrawable)d;
        // Children are read from the drawable's constant state. Every child must be a
        // GradientDrawable and d must be a StateListDrawable, or the casts throw
        // ClassCastException.
        DrawableContainer.DrawableContainerState drc = (DrawableContainer.DrawableContainerState)states.getConstantState();
        int count = drc.getChildCount();
        Drawable[] children = drc.getChildren();
        for (int i = 0; i < count; i++) {
            GradientDrawable stateDrawable = (GradientDrawable)children[i];
            if (stateDrawable != null) {
                //Use the second color resource for the normal drawable
                if (i == count - 1) {
                    stateDrawable.setColor(Branding.getColor(context, colorResourceIdTwo));
                }
                else {
                    //Use the third color resource for the second state if given, else the first color resource
                    if (colorResourceIdThree != -1 && i==1) {
                        stateDrawable.setColor(Branding.getColor(context, colorResourceIdThree));
                    }
                    else {
                        stateDrawable.setColor(Branding.getColor(context, colorResourceIdOne));
                    }
                }

                //If we have a stroke color, set the width of 1 and specified stroke color
                if (strokeColorId != -1) {
                    Resources resources = Resources.getSystem();
                    // The stroke is one density-independent pixel, converted with the system
                    // display density. For example, density 2.625 gives 2 px after truncation.
                    float widthInPixels = 1 * resources.getDisplayMetrics().density;
                    stateDrawable.setStroke((int) widthInPixels, Branding.getColor(context, strokeColorId));
                }
            }
        }
    }

    /**
     * Apply the tint color to the drawable of the given image view.
     * @param button the image view holding the image
     * @param tint the color to tint with
     */
    public static void tintImage(ImageView button, int tint) {
        Drawable d = button.getDrawable();
        AppUtils.tintDrawable(d, tint);
    }

    /**
     * Applies colors for a given color object state drawable.  All colors other than the last color given will be applied to all
     * states except for the "normal" state (pressed, focused, disabled, etc) that is the last color state added.
     *
     * @param context the context to resolve resources from
     * @param d the color object state drawable to apply color states to
     * @param colorResourceIdOne the resource ID of the color to apply to all states except for the normal state
     * @param colorResourceIdTwo the resource ID of the color to apply to the normal state
     */
    public static void applyColorDrawableColors(Context context, Drawable d, int colorResourceIdOne, int colorResourceIdTwo) {
        /* The color drawables may be nested in a selector so they need to work
         * their way down the layers to apply the appropriate drawable. */
        StateListDrawable states = (StateListDrawable)d;
        DrawableContainer.DrawableContainerState drc = (DrawableContainer.DrawableContainerState)states.getConstantState();
        int count = drc.getChildCount();
        Drawable[] children = drc.getChildren();
        for (int i = 0; i < count; i++) {
            // Every child must be a ColorDrawable. The last child gets color two and all others
            // get color one.
            ColorDrawable stateDrawable = (ColorDrawable)children[i];
            if (stateDrawable != null) {
                //Use the second color resource for the normal drawable
                if (i == count -1) {
                    stateDrawable.setColor(Branding.getColor(context, colorResourceIdTwo));
                }
                else {
                    //Use the first color resource for the other states
                    stateDrawable.setColor(Branding.getColor(context, colorResourceIdOne));
                }
            }
        }
    }

    //Translate the res drawable id to a string of the appropriate logo file name
    public static String getLogoFileName(int imageId) {
        String logoFileName = null;
        switch (imageId) {
            case R.drawable.logo_top:
                logoFileName = "logo-top";
                break;
        }
        return logoFileName;
    }

    /**
     * Load the logo image with the specified image resource id. This method loads the appropriate image,
     * uses the dynamic branding service, if enabled, and makes intelligent decisions about which version
     * of the image based on the screen density of the device.
     *
     * @param context the context to resolve resources from
     * @param logoView the ImageView to set with the loaded image
     * @param imageId the resource id of the default image
     */
    public static void loadLogoImage(Context context, ImageView logoView, int imageId) {
        // storageDir is resolved once and the images directory is created on first use. Later
        // calls reuse the cached path.
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory().toString();
            AppUtils.createDirectory(storageDir, imagesDir);
        }

        // With no dynamic base path the bundled drawable is used and nothing is fetched.
        if (TextUtils.isEmpty(logoBasePath) && logoView != null) {
            logoView.setImageDrawable(ContextCompat.getDrawable(context, imageId));
        }
        else {
            //Get the file name based on the image id
            String logoFileName = Branding.getLogoFileName(imageId);
            //If we cannot determine the filename, fallback to the default
            if (logoFileName == null) {
                logoView.setImageDrawable(ContextCompat.getDrawable(context, imageId));
            }
            else {
                //First, lets check local storage for an existing image
                File myDir = new File(storageDir, imagesDir);
                File file = new File(myDir, logoFileName);
                //The file exists locally, so use it
                if (file.exists()) {
                    try {
                        Bitmap bmImg = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bmImg != null) {
                            if (logoView != null) {
                                logoView.setImageBitmap(bmImg);
                            }
                            return;
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(logTag, ex.getMessage(), ex);
                        //Swallow the exception and go directly to loading new images
                    }
                }
                //The file does not exist locally or cannot be read, so download it
                fetchLogo(context, logoFileName, logoView, imageId);
            }
        }
    }

    /**
     * Fetches an image with the specified filename. If an imageview is given, it will
     * set the contents of it after the image is retrieved.
     *
     * @param context the context from which we get resources
     * @param fileName the filename of the desired image
     * @param imageView the image view to update after retrieving the image
     * @param fallbackResource the resource to fallback to if the fetched image fails to load
     */
    public static void fetchLogo(final Context context, final String fileName, final ImageView imageView, final int fallbackResource) {
        fetchLogoWithCallback(context, fileName, imageView, fallbackResource, null);
    }

    /**
     * Fetches an image at a specified file name with a callback listener
     *
     * @param context the context from which we get resources
     * @param fileName the filename of the desired image
     * @param imageView the image view to update after retrieving the image
     * @param fallbackResource the resource to fallback to if the fetched image fails to load
     * @param callback the runnable listener to once the image has finished updating
     */
    public static void fetchLogoWithCallback(final Context context, final String fileName, final ImageView imageView, final int fallbackResource, final Runnable callback) {
        // Both onResourceReady and onLoadFailed update the view only when one was given. This lets
        // setLogoPath prefetch into the cache with a null view.
        SimpleTarget target =
                new SimpleTarget<BitmapDrawable>() {
                    @Override
                    public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {

                            Logger.debug(logTag, "onResource ready");

                            final Bitmap bitmap = resource.getBitmap();
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap);
                            }

                            // The Handler is created inside the Glide callback, which runs on the
                            // main thread, so the callback posted below runs back on that thread
                            // after the disk write.
                            final Handler handler = new Handler();
                            // The PNG is written off the main thread. Any earlier cached copy is
                            // deleted first so the new download replaces it.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    File myDir = new File(storageDir, imagesDir);
                                    File file = new File(myDir, fileName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    try {
                                        FileOutputStream out = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    }
                                    catch (Exception ex) {
                                        Logger.error(logTag, ex.getMessage(), ex);
                                    } finally {
                                        if (callback != null) {
                                            handler.post(callback);
                                        }
                                    }
                                }
                            });

                            thread.start();

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Logger.warn(logTag, "onLoadFailed: Glide error");
                        if (imageView != null) imageView.setImageDrawable(ContextCompat
                                .getDrawable(context, fallbackResource));
                        // On failure the callback runs right away on the calling thread, not
                        // through a Handler as on success.
                        if (callback != null) callback.run();
                    }
                };

            String url = Branding.logoBasePath + fileName + "-" + Branding
                    .getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
            Logger.debug(logTag, "Downloading logo image " + url);
            try {
                Glide.with(context).load(url).into(target);
                }
            catch (Exception e) {
                Logger.debug(logTag, "Glide Exception(Activity might be destroyed)");
                Logger.error(logTag, e.getMessage(), e);
            }

    }

    /**
     * Sets the path to where the logo images are located
     *
     * @param path the path to where the images are located as a string
     */
    public static void setLogoPath(String path) {
        logoBasePath = path;
        //Pre-fetch the logo upon setting a new URL
        loadLogoImage(AppUtils.getAppContext(), null, R.drawable.logo_top);
    }

    /**
     * Loads the information page. If the dynamic branding information page exists, load that instead
     * of the default information page.
     *
     * @param webView the web view to set content on
     * @param context context to resolve resources from
     */
    public static void loadInfoPage(WebView webView, Context context) {
        // Without a dynamic base path the bundled page is loaded. Its base URL lets relative
        // references resolve against raw resources.
        if (TextUtils.isEmpty(Branding.logoBasePath)) {
            String infoContents = readRawResource(R.raw.info, context);
            webView.loadDataWithBaseURL("file:///android_res/raw/", infoContents, "text/html", null, null);
        }
        else {
            //Allow local file access
            webView.getSettings().setAllowFileAccess(true);
            //Scripts in file URLs may not read other local files; images are still loaded
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            //Allow content URL access
            webView.getSettings().setAllowContentAccess(true);
            //Allow local JavaScript to execute
            webView.getSettings().setJavaScriptEnabled(true);

            //Search for the custom logo images
            String appFolder = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(appFolder, imagesDir);
            File img = new File(myDir, "logo-top");

            //Insert the local file system logo path into the html before loading
            String infoContents = readRawResource(R.raw.info, context);
            // The appended script points the page's first img element at the cached logo. It needs
            // JavaScript enabled and file access, both set above, and it assumes the logo is the
            // first image in the page.
            if (img.exists()) {
                infoContents +=
                        "<script>document.getElementsByTagName('img')[0].src = 'file://" +
                        img.getAbsolutePath() +
                        "';</script>";
            }
            // A null MIME type makes loadDataWithBaseURL use text/html.
            webView.loadDataWithBaseURL("file:///android_res/raw/", infoContents, null, null, null);
        }
    }

    //Helper method to read the contents out of a raw file resource
    public static String readRawResource(int resId, Context context) {
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(resId);
        String contents = null;
        if (inputStream != null) {
            // Bytes are decoded with the platform default charset.
            contents = new String(AppUtils.readStream(inputStream));
        }
        return contents;
    }

    //Return the density bucket for the specified device
    public static String getDensityBucket(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The bucket name must match the suffix of the files on the server. For example, density
        // 2.625 gives "xhdpi", 3.5 gives "xxhdpi" and 0.75 gives "ldpi".
        return density >= 4.0 ? "xxxhdpi"
                : density >= 3.0 ? "xxhdpi"
                : density >= 2.0 ? "xhdpi"
                : density >= 1.5 ? "hdpi"
                : density >= 1.0 ? "mdpi"
                : "ldpi";
    }

    /**
     * Deletes any locally cached logo images.
     *
     * @param context the context to resolve resources from
     */
    public static void deleteCachedLogo(Context context) {
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory().toString();
        }

        //Delete the top logo
        String logoFilename = null;
        // These names must match getLogoFileName, or cached files written by fetchLogo are left
        // behind.
        int[] drawables = {R.drawable.logo_top};
        for (int i = 0; i < drawables.length; i++) {
            switch (drawables[i]) {
                case R.drawable.logo_top:
                    logoFilename = "logo-top";
                    break;
            }
            File myDir = new File(storageDir, imagesDir);
            File file = new File(myDir, logoFilename);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Apply the branding for all of the dynamic branding information.
     *
     * @param context the context to resolve resources from
     */
    public static void applyBranding(Context context) {
        // Nothing happens until setBrandingResponse has stored a response that carries branding
        // data.
        if (brandingResponse != null && brandingResponse.getBranding() != null) {
            Map<Integer, Integer> colors = new HashMap<>();
            Map<String, Map<String, String>> textData = new HashMap<>();
            //Look up the ids from the string-names provided
            for (DynamicBrandingResponse.Color s : brandingResponse.getBranding().getColors()) {
                int id = context.getResources().getIdentifier(s.getName(), "color", context.getPackageName());
                // getIdentifier returns 0 when the package has no color with that name, so unknown
                // names from the server are skipped.
                if (id != 0) {
                    int color = parseHexColor(s.getHex());
                    // Because empty hex also parses to white, both an explicit "#FFFFFF" and a
                    // missing value leave the packaged resource color in effect.
                    if (color != 0xFFFFFFFF) { //Won't override to white, default to package defined instead
                        colors.put(id, color);
                    }
                }
            }

            //In the event that the text selection colors are unset, default them to primary background so they
            //can remain visible
            if (!colors.containsKey(R.color.AccentText)) {
                // These defaults run after the parse loop so they copy whichever PrimaryBackground
                // override was collected above.
                Integer primaryBackgroundColor = colors.get(R.color.PrimaryBackground);
                colors.put(R.color.AccentText, primaryBackgroundColor);
            }

            //In the event that the chat bubble text color is unset, default it to the primary background so it
            //can remain visible
            if (!colors.containsKey(R.color.ChatPrimaryText)) {
                Integer primaryBackground = colors.get(R.color.PrimaryBackground);
                colors.put(R.color.ChatPrimaryText, primaryBackground);
            }

            //In the event that the secondary gradient is unset, default to the primary background so
            //the gradient is inline
            if (!colors.containsKey(R.color.SecondaryGradient)) {
                Integer primaryBackground = colors.get(R.color.PrimaryBackground);
                colors.put(R.color.SecondaryGradient, primaryBackground);
            }

            //Apply the colors to the customization object
            Branding.setColorOverrides(colors);

            //Group the text entries by name and language
            for (DynamicBrandingResponse.Text text : brandingResponse.getBranding().getText()) {
                //Create a new language -> text map so we can store multiple values
                Map<String, String> textMap = textData.get(text.getName());
                if (textMap == null) {
                    textMap = new HashMap<>();
                    textData.put(text.getName(), textMap);
                }
                // A later entry with the same name and language overwrites an earlier one.
                textMap.put(text.getLanguage(), text.getString());
            }

            //Apply the text overrides to the customization object
            Branding.setTextOverrides(textData);

            String logoKey = null;

            DynamicBrandingResponse.Image image = brandingResponse.getBranding().getImages();
            if (image != null) {
                logoKey = image.getSrc();
            }

            //Adjust the input text functionality based on server response
            PreferenceStore.putBoolean("secureInputText", brandingResponse.getBranding().isUsernameAndPasswordPasteEditActionEnabled(context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));

            //Set the logo path
            Branding.setLogoPath(logoKey);
        }
    }

    /**
     * Set the dynamic branding response for which to apply dynamic branding
     *
     * @param response the dynamic branding response containing all branding data
     */
    public static void setBrandingResponse(DynamicBrandingResponse response) {
        brandingResponse = response;
    }

    /**
     * Gets the currently applied branding response, if any. If none have been set,
     * this method will return null.
     *
     * @return the branding response
     */
    public static DynamicBrandingResponse getBrandingResponse() {
        return brandingResponse;
    }

    /**
     * Retrieves the xsiendpoint value that might be set from the dynamic branding configuration. If the
     * dynamic branding not being used, a null string will be returned.
     *
     * @return the absolute XSI endpoint URL or null if none are set
     */
    public static String getXsiEndpointUrl() {
        return brandingResponse == null ? null : brandingResponse.getXsiEndpointUrl();
    }

    /**
     * Retrieves the xsi actions endpoint path value that might be set from the dynamic branding configuration. If the
     * dynamic branding not being used, a null string will be returned.
     *
     * @return the absolute XSI actions path or null if none are set
     */
    public static String getXsiActionsPath() {
        return brandingResponse == null ? null : brandingResponse.getXsiActionsPath();
    }

    /**
     * Gets the text override for a particular dynamic branding key. If an entry for the current language
     * exists it is returned, otherwise the English entry. If neither exists, a null value is returned.
     *
     * @param context context to resolve resources from
     * @param key the name of the string to retrieve
     * @return the string value that maps to the key or a null value if none exists
     */
    public static String getText(Context context, String key) {
        Map<String, String> stringsMap = textOverrides.get(key);
        String text = null;

        if (stringsMap != null) {
            //Attempt to use the string that matches the current language
            text = stringsMap.get(AppUtils.getLanguage());
            //Failing that, fallback to english
            if (text == null) {
                text = stringsMap.get("en");
            }
        }

        return text;
    }

    /**
     * Clears the dynamic branding color overrides.
     */
    public static void clearColorOverrides() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
    }

    /**
     * Util method to provide an adjustable stroke for view backgrounds. The left, top and right strokes are
     * inset out of the bounds so that only the bottom stroke is visible.
     * @param backgroundColor color of the drawable
     * @param strokeColor color of the stroke
     * @param strokeWidth width in pixels of the stroke
     * @return a LayerDrawable holding the stroked GradientDrawable
     */
    private static LayerDrawable createStrokedLayer(int backgroundColor, int strokeColor, int strokeWidth) {
        GradientDrawable out = new GradientDrawable();
        out.setShape(GradientDrawable.RECTANGLE);
        out.setColor(backgroundColor);
        out.setStroke(strokeWidth, strokeColor);

        // A negative inset of twice the stroke width pushes the left, top and right edges outside
        // the bounds, leaving only the bottom stroke visible. For example, a 3 px stroke gives an
        // inset of -6.
        int inset = -(2 * strokeWidth);

        LayerDrawable layer = new LayerDrawable(new Drawable[]{out});
        layer.setLayerInset(0, inset, inset, inset, 0);

        return layer;
    }

    /**
     * Creates an Android dynamic drawable based on the global resources. Supports states and color branding.
     * @param ctx The context
     * @return a StateListDrawable.
     */
    private static StateListDrawable createEditTextBackground(Context ctx) {
        StateListDrawable out = new StateListDrawable();
        int stroke = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro);
        int strokePico = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetPico);

        int strokeColor = Branding.getColor(ctx, R.color.PrimaryBackground);
        int backgroundColor = Branding.getColor(ctx, R.color.ContentBackground);
        int otherStrokeColor = Branding.getColor(ctx, R.color.PrimaryContentText);

        LayerDrawable editTextStateFocusedPressed = createStrokedLayer(backgroundColor, strokeColor, stroke);
        LayerDrawable editTextStateOther = createStrokedLayer(backgroundColor, otherStrokeColor, strokePico);

        // StateListDrawable uses the first entry whose state set matches, so the order of these
        // entries decides priority. A focused or pressed field gets the heavier stroke in
        // PrimaryBackground.
        out.addState(new int[]{android.R.attr.state_focused}, editTextStateFocusedPressed);
        out.addState(new int[]{android.R.attr.state_pressed}, editTextStateFocusedPressed);
        out.addState(new int[]{-android.R.attr.state_focused}, editTextStateOther);

        out.addState(new int[]{android.R.attr.enabled}, editTextStateOther);
        out.addState(new int[]{-android.R.attr.enabled}, editTextStateOther);
        out.addState(StateSet.WILD_CARD, editTextStateOther);

        return out;
    }

    /**
     * Apply branding to the cursor drawable and background image.
     */
    public static void applyEditTextBranding(EditText et) {
        Context ctx = et.getContext();
        et.setBackground(createEditTextBackground(ctx));

        int primaryColor = Branding.getColor(ctx, R.color.PrimaryBackground);
        
        try {
            // resource replacement via reflection

            Field mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableResField.setAccessible(true);
            int cursorDrawableResId = mCursorDrawableResField.getInt(et);

            Field mEditorField = TextView.class.getDeclaredField("mEditor");
            mEditorField.setAccessible(true);
            Object editor = mEditorField.get(et);
            Field mCursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawableField.setAccessible(true);

            // Two separate drawable instances are filled, each tinted with SRC_IN so the cursor
            // keeps its shape but takes the primary color.
            Drawable[] cursorDrawables = new Drawable[2];
            for (int i = 0; i < cursorDrawables.length; i++) {
                cursorDrawables[i] = ContextCompat.getDrawable(ctx, cursorDrawableResId);
                cursorDrawables[i].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            mCursorDrawableField.set(editor, cursorDrawables);
        } catch (Exception e) {
            Logger.error("DynamicBranding", "applyEditTextBranding() failed", e);
        }
    }

}
