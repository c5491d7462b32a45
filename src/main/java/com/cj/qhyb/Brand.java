/*
 * Shows a two-column list of shops fetched from the server, filtered by the city saved in
 * preferences and by a category chosen from four tabs. A pull down resets to page 1 and a pull up
 * asks for the next page. Both go through startBrandThread, which builds the params map from page,
 * catid and cityId and runs commonThread off the main thread. That worker stores the parsed reply
 * in res and posts a message whose what is the request kind. mHandler then ends the matching
 * refresh indicator and calls DrawList, or on failure clears the list or steps page back.
 */
package com.cj.qhyb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cj.qhyb.adapter.ZZTestAdapter;
import com.cj.qhyb.lib.ExitApplication;
import com.cj.qhyb.lib.PullToRefreshView;
import com.cj.qhyb.service.DataService;
import com.cj.qhyb.util.AnimationUtil;
import com.cj.qhyb.util.AsyncImageLoad;
import com.cj.qhyb.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Brand extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener, PullToRefreshView.OnFooterRefreshListener
{
	/**
	 * Chooses how commonThread parses the reply: "object" fills ret and anything else fills res;
	 * with "array" only res is filled, and res is what DrawList reads.
	 */
	String ret_type = "array";
	JSONObject ret;
	JSONArray res;
	/**
	 * Rebuilt for every request; the worker thread reads the method path and the what code back
	 * out of it.
	 */
	HashMap<String, String> params;
	ZZTestAdapter adapter;
    ProgressDialog dialog;
    SharedPreferences pre;
    SharedPreferences.Editor editor;
    String cityId = "1";
    /**
     * 1 means the first page; DrawList and the failure branch both test for it to decide between
     * replacing the list and appending to it.
     */
    int page = 1;
    ScrollView scroll_view;
    TextView page_name;
    LinearLayout tab1, tab2, tab3, tab4;
    ImageView drap_ico1, drap_ico2, drap_ico3, drap_ico4;
    LinearLayout content_box;
    LinearLayout content_left_box;
    LinearLayout content_left;
    LinearLayout content_right;
    double list_width;
    double list_img_height;
    ImageView sjg_ico;
    LayoutInflater inflater;
    View sjg_item;
    double sjg_ico_height;
    /**
     * Empty until a tab is clicked, so the first load sends an empty category; each tab sets its
     * own id here before reloading.
     */
    String catid = "";
    float screen_width;
    /**
     * 以下是上拉刷新代码相关*
     */
    PullToRefreshView mPullToRefreshView;
    /**
     * Created with the activity on the main thread, so the messages commonThread sends are handled
     * where views can be touched. Its what codes come from startBrandThread: 1 after a pull-down,
     * 2 after a pull-up, 0 on any failure.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    // 取消显示头部刷新或尾部刷新图标
                    mPullToRefreshView.onHeaderRefreshComplete();
                    mPullToRefreshView.onFooterRefreshComplete();

                    // A failed first page also empties both columns, so the list goes blank
                    // instead of keeping the previous tab's or city's items. A failed later page
                    // steps the count back, so the next pull asks for that page again.
                    if (page == 1)
                    {
                        content_left.removeAllViews();
                        content_right.removeAllViews();
                    } else
                    {
                        page--;
                    }
                    break;
                }

                // A first-page reply; DrawList sees page 1 and replaces both columns.
                case 1:
                {
                    // 取消显示头部刷新图标
                    mPullToRefreshView.onHeaderRefreshComplete();
                    DrawList(); // 输出信息
                    break;
                }

                // A next-page reply; DrawList appends because page is above 1.
                case 2:
                {
                    // 取消显示尾部刷新图标
                    mPullToRefreshView.onFooterRefreshComplete();
                    DrawList(); // 输出信息
                    break;
                }
            }
        }
    };
    /**
     * 以上是上拉刷新代码相关*
     */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand);
        // 获取SharedPreferences对象
        pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
        editor = pre.edit();
        // Kept so onResume can tell whether the city changed while this screen was away; an unset
        // preference gives an empty string.
        cityId = pre.getString("city_id", "");
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("商家馆");
        this.inflater = getLayoutInflater();
        scroll_view = (ScrollView)findViewById(R.id.scroll_view);
        tab1 = (LinearLayout)findViewById(R.id.tab1);
        tab2 = (LinearLayout)findViewById(R.id.tab2);
        tab3 = (LinearLayout)findViewById(R.id.tab3);
        tab4 = (LinearLayout)findViewById(R.id.tab4);

        TextView tab_text = (TextView)tab1.getChildAt(0);
        tab_text.setText("酒吧");

        tab_text = (TextView)tab2.getChildAt(0);
        tab_text.setText("咖啡屋");

        tab_text = (TextView)tab3.getChildAt(0);
        tab_text.setText("茶馆");

        tab_text = (TextView)tab4.getChildAt(0);
        tab_text.setText("餐厅");

        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);
		drap_ico1 = (ImageView)findViewById(R.id.drap_ico1);
        drap_ico2 = (ImageView)findViewById(R.id.drap_ico2);
        drap_ico3 = (ImageView)findViewById(R.id.drap_ico3);
        drap_ico4 = (ImageView)findViewById(R.id.drap_ico4);
        sjg_ico = (ImageView)findViewById(R.id.sjg_icon);
		content_box = (LinearLayout)findViewById(R.id.content_box);
        content_left_box = (LinearLayout)findViewById(R.id.content_left_box);
        content_left = (LinearLayout)findViewById(R.id.content_left);
        content_right = (LinearLayout)findViewById(R.id.content_right);

        // 获取屏幕宽度
        screen_width = Sys_Config.getScreenWidth(Brand.this);
        // Two equal columns share the screen width minus 20dp. For example, at 1080 px with 20dp =
        // 60 px, list_width is 510, the header icon is 510/2.45 ≈ 208 px high and each item image
        // 510/1.19 ≈ 428 px high after the int casts.
        list_width = (screen_width - Sys_Config.dip2px(Brand.this, 20)) / 2;
        sjg_ico_height = list_width / 2.45;
        list_img_height = list_width / 1.19;
        // The left column's outer box and the right column get the same width so items line up
        // side by side.
        content_left_box.getLayoutParams().width = (int)list_width;
        content_right.getLayoutParams().width = (int)list_width;

		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
        PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(Brand.this);
		mPullToRefreshView.setOnFooterRefreshListener(Brand.this);
        // Starts the first load on open, the same call the tab clicks and onResume use to reload.
        mPullToRefreshView.headerRefreshing();
	}

    /**
     * Compares against the city CenterFragment currently holds; on a change it rereads the saved
     * city and reloads with a header refresh.
     */
    public void onResume ()
    {
        // 判断城市是否有变化，若有则重新加载
        if (!cityId.equals(CenterFragment.city_id))
        {
            cityId = pre.getString("city_id", "");
            // 重新加载
            mPullToRefreshView.headerRefreshing ();
        }

        super.onResume();
    }

    /**
     * An animation set by an item click is applied here as this screen leaves and then cleared
     * through AnimationUtil; 0 for either value means none is set.
     */
    public void onPause ()
    {
        // 若实际定义动画输入输出值不为空，则设置转场动画
        if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0)
        {
            super.overridePendingTransition (AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
            AnimationUtil.clear();
        }

        super.onPause();
    }

    /**
     * Leaves with the slide-back animation in place of the default one.
     */
    public void onBackPressed ()
    {
        super.onBackPressed();
        finish();
        overridePendingTransition (R.anim.back_left_in, R.anim.back_left_out);
    }

	/**
	 * Same exit as the back key, taking a View so a view click can call it.
	 */
	public void return_back (View v)
	{
        finish();
        overridePendingTransition (R.anim.back_left_in, R.anim.back_left_out);
	}

    /**
     * Runs on the main thread from mHandler with res holding the latest reply. On page 1 it
     * empties both columns first, so a refresh or tab change replaces the list; later pages add
     * below what is there. It also shows and sizes the category icon above the list.
     */
    public void DrawList ()
    {
        if (page == 1)
        {
            content_left.removeAllViews();
            content_right.removeAllViews();
        }

        this.sjg_ico.setVisibility(View.VISIBLE);
        this.sjg_ico.getLayoutParams().width = (int)list_width;
        this.sjg_ico.getLayoutParams().height = (int)sjg_ico_height;

        // Items alternate columns by index: 0 goes to the right column, 1 to the left, 2 to the
        // right, and so on; an empty array leaves the columns as set above.
        for (int i = 0; i < res.length(); i++)
        {
            sjg_item = this.inflater.inflate(R.layout.sjg_item, null);
            ImageView image = (ImageView)sjg_item.findViewById(R.id.image);
            ImageView bg_alpha = (ImageView)sjg_item.findViewById(R.id.bg_alpha);
            bg_alpha.getLayoutParams().width = (int)list_width;
            bg_alpha.getLayoutParams().height = (int)list_img_height;
            TextView title = (TextView)sjg_item.findViewById(R.id.title);
            TextView address = (TextView)sjg_item.findViewById(R.id.address);
            JSONObject item = res.optJSONObject(i);
            image.getLayoutParams().width = (int)list_width;
            image.getLayoutParams().height = (int)list_img_height;
            AsyncImageLoad img_load = new AsyncImageLoad(Brand.this, image);
            img_load.loadImage(item.optString("thumb"));
            title.setText(item.optString("username"));
            address.setText(item.optString("address"));

            // 判断应放入左侧列表还是右侧列表
            if (i % 2 == 0)
            {
                content_right.addView(sjg_item);
            } else
            {
                content_left.addView(sjg_item);
            }

            // A final copy per item, so each click listener opens the shop it was built for rather
            // than whatever item holds later.
            final JSONObject l_item = item;
            // 页面跳转响应
            sjg_item.setOnClickListener(new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    Intent intent = new Intent(Brand.this, BrandInfo.class);
                    intent.putExtra("shopid", l_item.optString("id"));
                    // 设置转场动画参数
                    AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * startBrandThread 开启Ajax线程
     * @param what 用于判断当前请求类型，下拉刷新还是上拉加载更多
     */
    public void startBrandThread (String what)
    {
        // A new map per call; page, city and category are read now, so set them before calling.
        // The what value comes back as the message code so the handler knows which indicator to
        // stop.
        params = new HashMap<String, String>();
        params.put ("what", what);
        params.put ("page", String.valueOf(page));
        params.put ("fromcity", this.cityId);
        params.put ("catid", this.catid);
        params.put ("method", "shop_api/getShopByList/");
        (new Thread(new commonThread())).start();
    }

    /**
     * Runs the request off the main thread and reaches the UI only by sending to mHandler.
     */
    class commonThread implements Runnable
    {
        public void run ()
        {
            try
            {
                if (ret_type.equals("object"))
                {
                    ret = new JSONObject(DataService.AjaxPost(params, params.get("method")));
                } else
                {
                    res = new JSONArray(DataService.AjaxPost(params, params.get("method")));
                }

                Message message = new Message();
                // Turns the what string back into 1 or 2, picking case 1 or 2 in mHandler.
                message.what = Integer.parseInt(params.get("what"));
                mHandler.sendMessage(message);
            } catch (Exception e)
            {
                // Any failure, from the request, from parsing or from the what value, is reported
                // as 0, which stops both indicators in mHandler.
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits one second on the pull view, then resets to the first page and requests it with code
     * 1.
     */
    public void onHeaderRefresh(PullToRefreshView view)
    {
        mPullToRefreshView.postDelayed(new Runnable()
        {
            public void run()
            {
                page = 1;
                startBrandThread("1");
            }
        }, 1000);
    }

    /**
     * Waits one second, then requests the following page with code 2.
     */
    public void onFooterRefresh(PullToRefreshView view)
    {
        mPullToRefreshView.postDelayed(new Runnable()
        {
            public void run()
            {
                // The page count goes up before the request is sent; a failed request steps it
                // back in mHandler's case 0.
                page++;
                startBrandThread("2");
            }
        }, 1000);
    }

    /**
     * Each tab sets its category, hides every marker through clearDrap, then shows its own marker
     * and reloads; the marker must be shown after clearDrap or it would be hidden again.
     */
    public void onClick (View v)
    {
        switch(v.getId())
        {
            case R.id.tab1:
                this.catid = "45";
                clearDrap();
                drap_ico1.setVisibility(View.VISIBLE);
                mPullToRefreshView.headerRefreshing();
                break;
            case R.id.tab2:
                this.catid = "44";
                clearDrap();
                drap_ico2.setVisibility(View.VISIBLE);
                mPullToRefreshView.headerRefreshing();
                break;
            case R.id.tab3:
                this.catid = "46";
                clearDrap();
                drap_ico3.setVisibility(View.VISIBLE);
                mPullToRefreshView.headerRefreshing();
                break;
            case R.id.tab4:
                this.catid = "47";
                clearDrap();
                drap_ico4.setVisibility(View.VISIBLE);
                mPullToRefreshView.headerRefreshing();
                break;
            default:
                break;
        }
    }

    /**
     * Posted through mHandler so the scroll runs on a later pass of the main loop, not inside the
     * click.
     */
    public void scrollTop ()
    {
        mHandler.post(new Runnable(){
            public void run(){
                scroll_view.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Picks the header icon for the current catid, leaving it unchanged for an unknown or empty
     * id, then hides all four tab markers and scrolls back to the top.
     */
    public void clearDrap ()
    {
        if (this.catid.equals("45"))
        {
            this.sjg_ico.setImageResource(R.drawable.jiuba_ico);
        }

        else if (this.catid.equals("44"))
        {
            this.sjg_ico.setImageResource(R.drawable.kafei_ico);
        }

        else if (this.catid.equals("46"))
        {
            this.sjg_ico.setImageResource(R.drawable.chaguan_ico);
        }

        else if (this.catid.equals("47"))
        {
            this.sjg_ico.setImageResource(R.drawable.canting_ico);
        }
        drap_ico1.setVisibility(View.GONE);
        drap_ico2.setVisibility(View.GONE);
        drap_ico3.setVisibility(View.GONE);
        drap_ico4.setVisibility(View.GONE);
        scrollTop ();
    }
}
