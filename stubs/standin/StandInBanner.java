// Stand-in for a real ad network's banner (an ad service, which is not rebuilt here).
package standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shown as a plain amber view with the word "Ad", 320x50 dp, at gravity slot in the activity's
 * content.
 */
public class StandInBanner extends StandInAd {
    private TextView view;

    public StandInBanner(Context context, String id, long timeout, long expire) {
        super(context, id, timeout, expire);
    }

    @Override
    public boolean show(Activity activity, int slot) {
        if (!isLoaded())
            return false;
        hide(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        view = new TextView(activity);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 193, 7));
        view.setOnClickListener(clicked -> events.listener.onClick());
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(Math.round(320 * density), Math.round(50 * density), slot));
        events.listener.onShown();
        events.listener.onImpression();
        return true;
    }

    @Override
    public void hide(Activity activity) {
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    @Override
    public int getWidth(Activity activity) {
        return view == null ? 0 : view.getLayoutParams().width;
    }

    @Override
    public int getHeight(Activity activity) {
        return view == null ? 0 : view.getLayoutParams().height;
    }

    @Override
    public void destroy() {
        hide(null);
        super.destroy();
    }
}
