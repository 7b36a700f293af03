/*
 * Holds the app's shared colors, rounded drawables and bitmaps as public fields that other code
 * reads directly. initialize sets the default colors, builds the drawables from them and decodes
 * the bundled images. loadFromSkin can later replace the colors and five of the images with files
 * named in a JSON description. Both paths call genDrawables after the colors change, because the
 * drawables copy baseColor when they are built rather than reading it later.
 */
package belnelix.com.segurphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.melvano.pageengine.PageEngine;

import java.io.File;

import org.json.JSONObject;

public class AppTheme {
    /**
     * Kept as opaque ARGB ints; loadFromSkin forces the alpha byte to 0xFF.
     */
    public int baseColor;
    public int contrastColor;

    public Bitmap bkDoorButton;
    public Bitmap animOpenDoor1;
    public Bitmap animOpenDoor2;
    public Bitmap animOpenDoor3;

    public Bitmap iconDades;
    public Bitmap iconBluetooth;

    public Bitmap imgSuccess;
    public Bitmap imgTopLogo;
    public Bitmap imgBigLogo;

    public Drawable rounded_orange;
    public Drawable rounded_orange_button;

    /**
     * Builds new drawables on every call, both with 30 dp corners converted to pixels: an outline
     * with a 1 dp stroke in baseColor over a transparent fill, and a solid fill in baseColor.
     */
    public void genDrawables(Context ctx) {
        GradientDrawable grad1 = new GradientDrawable();
        grad1.setColor(Color.TRANSPARENT);
        grad1.setCornerRadius(PageEngine.getPixelsFromDps(30));
        grad1.setStroke(PageEngine.getPixelsFromDps(1),baseColor);
        rounded_orange = grad1;

        GradientDrawable grad2 = new GradientDrawable();
        grad2.setColor(baseColor);
        grad2.setCornerRadius(PageEngine.getPixelsFromDps(30));
        rounded_orange_button = grad2;
    }
    public void initialize(Context ctx) {
        baseColor = 0xffeb6e07;
        contrastColor = 0xffffffff;

        // Must follow the color assignments above, since the drawables take baseColor at build
        // time.
        genDrawables(ctx);

        // These two icons, imgSuccess and imgBigLogo are loaded only here, so a skin never
        // replaces them.
        iconDades = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dades);
        iconBluetooth = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bluetooth);

        bkDoorButton = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.doors_opendoor_btn_bk);
        animOpenDoor1 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.opendoor_animation_1);
        animOpenDoor2 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.opendoor_animation_2);
        animOpenDoor3 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.opendoor_animation_3);
        imgSuccess = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.success_logo);
        imgTopLogo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.top_logo);
        imgBigLogo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.splash_logo);
    }
    /**
     * Applies the skin only if all five image files exist and both colors parse; otherwise nothing
     * is changed and false is returned. Skipped keys such as imgBigLogo keep their previous bitmaps.
     */
    public boolean loadFromSkin(Context ctx, JSONObject skinDesc) {
        boolean skinIsValid = true;
        // Each path is read from the JSON by key. Every check runs even after one fails, and no
        // file is decoded until all five exist.
        if (!(new File(skinDesc.optString("bkDoorButton"))).exists()) skinIsValid = false;
        if (!(new File(skinDesc.optString("animOpenDoor1"))).exists()) skinIsValid = false;
        if (!(new File(skinDesc.optString("animOpenDoor2"))).exists()) skinIsValid = false;
        if (!(new File(skinDesc.optString("animOpenDoor3"))).exists()) skinIsValid = false;
        if (!(new File(skinDesc.optString("imgTopLogo"))).exists()) skinIsValid = false;

        if (skinIsValid) {
            String hexBaseColor = skinDesc.optString("baseColor");
            String hexContrastColor = skinDesc.optString("contrastColor");
            // Parses the hex without a leading "#" and forces alpha to opaque, so "eb6e07" gives
            // 0xffeb6e07 and "80eb6e07" also gives 0xffeb6e07. A missing or malformed color
            // changes nothing and returns false.
            int newBaseColor, newContrastColor;
            try {
                newBaseColor = Color.parseColor("#"+hexBaseColor) | 0xFF000000;
                newContrastColor = Color.parseColor("#"+hexContrastColor) | 0xFF000000;
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Colors are committed only after both have parsed, so a bad contrast color cannot
            // leave a new base color behind.
            baseColor = newBaseColor;
            contrastColor = newContrastColor;

            // Rebuilt here so the drawables pick up the new baseColor.
            genDrawables(ctx);
            bkDoorButton = BitmapFactory.decodeFile(skinDesc.optString("bkDoorButton"));
            animOpenDoor1 = BitmapFactory.decodeFile(skinDesc.optString("animOpenDoor1"));
            animOpenDoor2 = BitmapFactory.decodeFile(skinDesc.optString("animOpenDoor2"));
            animOpenDoor3 = BitmapFactory.decodeFile(skinDesc.optString("animOpenDoor3"));
            imgTopLogo = BitmapFactory.decodeFile(skinDesc.optString("imgTopLogo"));
        }


        // True only when all five files existed and both colors parsed, since a parse failure
        // returns early.
        return skinIsValid;
    }

}
