/*
 * Builds a fixed set of six promotional pages for an infinite view pager. Each page is a
 * JSONObject holding a title string id, an image drawable id, a color resource id and an already
 * formatted description. The constructor fills the array once, and getView reads one entry per
 * position and resolves its ids through the context into a recycled page view. Descriptions that
 * mention the child or teacher use generic strings unless both a class and a selected student are
 * given.
 */
package co.velvovex.klassroom.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent;
import co.velvovex.klassroom.views.text_view.KRTitleTextView;

import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRIAPPagerAdapter extends InfinitePagerAdapter {

    Context context;
    /**
     * Filled only in the constructor; entries hold resource ids rather than resolved values,
     * except for the description text.
     */
    JSONArray arrItems;
    LayoutInflater inflater;

    public KRIAPPagerAdapter(Context ctx, KRKlass klass, KRStudent selectedStudent){
        this.context = ctx;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrItems = new JSONArray();

        try {
            String myChild = ctx.getString(R.string.subscription_student_your_child);
            String myteacher = context.getString(R.string.your_teacher);

            // Both names are replaced together only when student and class are both present; if
            // either is null, the generic wording stays on every page.
            if(selectedStudent != null && klass != null){
                myteacher = klass.getCreatedByUser().getName();
                myChild = selectedStudent.getFirstName();
            }

            JSONObject objItems = new JSONObject();

            JSONObject objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title6);
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description6, myChild));

            objItem.put("img", R.drawable.icon_klassprime_6);
            // The second put on the same key replaces the first, so this page uses krOrange.
            objItem.put("color", R.color.krBlue);
            objItem.put("color", R.color.krOrange);
            // Pages appear in insertion order, so this title-6 page is shown first.
            arrItems.put(objItem);

            objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title1);
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description1, myteacher));
            objItem.put("img", R.drawable.icon_klassprime_1);
            objItem.put("color", R.color.krRed);
            arrItems.put(objItem);

            objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title2);
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description2, myChild));
            objItem.put("img", R.drawable.icon_klassprime_7);
            objItem.put("color", R.color.krYellow);
            arrItems.put(objItem);

            objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title3);
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description3, myChild));
            objItem.put("img", R.drawable.icon_klassprime_3);
            objItem.put("color", R.color.krPurple);
            arrItems.put(objItem);

            objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title4);
            // Pages four and five use descriptions that take no name argument.
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description4));
            objItem.put("img", R.drawable.icon_klassprime_4);
            objItem.put("color", R.color.krNeonGreen);
            arrItems.put(objItem);

            objItem = new JSONObject();
            objItem.put("title", R.string.str_iap_pager_title5);
            objItem.put("description", ctx.getString(R.string.str_iap_pager_description5));
            objItem.put("img", R.drawable.icon_klassprime_2);
            objItem.put("color", R.color.krTurquoise);
            arrItems.put(objItem);


        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        // Six once the constructor completes; if a JSONException stops the build, only the pages
        // added before it exist.
        return arrItems.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Each call rewrites the title, color, description and icon, so a recycled convertView
        // never keeps an earlier page's content.
        JSONObject obj = arrItems.optJSONObject(position);

        if (convertView == null) {
            // Inflated without a parent, so layout params from the layout's root are not applied.
            convertView = inflater.inflate(R.layout.view_inapp_pager, null);
        }

        KRTitleTextView txtTitle = (KRTitleTextView) convertView.findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) convertView.findViewById(R.id.txtSubtitle);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
        txtTitle.setText(this.context.getString(obj.optInt("title")));
        // The stored color is a resource id, so it is resolved to a color int before being passed
        // to setWordColor.
        txtTitle.setWordColor(ContextCompat.getColor(this.context, obj.optInt("color")));
        txtSubtitle.setText(obj.optString("description"));

        Drawable res = ContextCompat.getDrawable(this.context, obj.optInt("img"));
        imgIcon.setImageDrawable(res);

        return convertView;
    }
}
