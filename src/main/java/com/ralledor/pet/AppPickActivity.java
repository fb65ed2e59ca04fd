/*
 * Builds a picker list in two stages. A background thread in loadApps gathers built-in action rows
 * and launcher apps into batches. push hands a copy of each batch to the UI thread, which appends
 * it to all and reruns filter with the last query. filter rebuilds shown, the only list
 * PickAdapter reads, so all and shown are touched only on the UI thread. Tapping a built-in row
 * appends a new shortcut; tapping an app row rewrites the shortcuts whose id equals the sid extra,
 * or appends one, then saves, asks PetService to reload and closes.
 */
package com.ralledor.pet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 「添加快捷功能」总选择页：先列内置功能，再列已装应用（常用/最近用过 置顶）。
 * 点内置功能 → 直接加进快捷表；点应用 → 替换 sid 对应那一项，或新增一项应用。
 */
public class AppPickActivity extends BaseActivity {
    /**
     * Id of the shortcut an app pick overwrites; empty, like a missing extra, means append.
     */
    private String sid="";
    /**
     * When true an app pick always appends, even with a non-empty sid.
     */
    private boolean makeNew=false;
    private View scanBar;
    private TextView empty;

    /**
     * Number of rows the loader collects before it flushes a batch to the UI thread.
     */
    private static final int CHUNK=30;
    private static final int R_HEADER=0, R_BUILTIN=1, R_APP=2;
    /**
     * One list line; kind decides which fields matter: text for headers, type for built-ins, pkg
     * and star for apps.
     */
    private static final class Row { int kind; String text; String pkg; String type; boolean star; }
    /**
     * Every row delivered so far, in load order; starred apps appear twice, under the recent
     * header and again under all apps.
     */
    private final List<Row> all=new ArrayList<>();
    private final List<Row> shown=new ArrayList<>();
    private PickAdapter adapter;
    /**
     * Normalized query, kept so each new batch is filtered the same way as the text already typed.
     */
    private String lastKey="";

    @Override protected void onCreate(Bundle b){ super.onCreate(b);
        sid=getIntent().getStringExtra("sid"); if(sid==null)sid="";
        makeNew=getIntent().getBooleanExtra("new",false);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Pal.bg());
        int p=Ui.dp(this,14); root.setPadding(p,p,p,p);
        root.addView(Ui.pageHeader(this,"添加快捷功能","内置功能在最上面，下面是你装的应用（常用的排前面）",v->finish()));
        if(!UsageRank.usageAccessGranted(this)){
            TextView tip=new TextView(this);
            tip.setText("★ 想让常用的排最上面？点这里开一次「使用情况访问」");
            tip.setTextSize(12.5f); tip.setTextColor(Pal.c(0xFF3E7CB1));
            tip.setPadding(Ui.dp(this,4),Ui.dp(this,2),Ui.dp(this,4),Ui.dp(this,8));
            tip.setOnClickListener(v->UsageRank.openUsageAccess(this));
            root.addView(tip);
        }
        EditText search=Ui.searchBox(this,"🔍 搜应用或功能"); root.addView(search);
        scanBar=Ui.scanBar(this); root.addView(scanBar);
        empty=new TextView(this); empty.setText("什么都没找到"); empty.setTextSize(13);
        empty.setTextColor(Pal.c(0xFFA9B7C8)); empty.setGravity(Gravity.CENTER);
        empty.setPadding(0,Ui.dp(this,40),0,Ui.dp(this,40)); empty.setVisibility(View.GONE); root.addView(empty);
        ListView list=new ListView(this); list.setBackgroundColor(0x00000000);
        list.setDividerHeight(0); list.setFastScrollEnabled(true);
        // Zero height with weight 1 lets the list take whatever height the header, tip, search
        // box, scan bar and empty text leave.
        root.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);

        adapter=new PickAdapter(); list.setAdapter(adapter);
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int B,int c){}
            public void onTextChanged(CharSequence s,int a,int B,int c){}
            public void afterTextChanged(Editable s){ filter(s.toString()); } });
        list.setOnItemClickListener((pp,vv,pos,id)->{
            // Guards against a click whose position no longer fits the rebuilt shown list; header
            // rows match neither branch.
            if(pos<0||pos>=shown.size())return;
            Row r=shown.get(pos);
            if(r.kind==R_BUILTIN) addBuiltin(r);
            else if(r.kind==R_APP) pick(r);
        });
        // Started last because push and the final callback use adapter, scanBar and empty, which
        // must already exist.
        loadApps();
    }

    private static Row header(String t){ Row r=new Row(); r.kind=R_HEADER; r.text=t; return r; }

    private void loadApps(){
        final PackageManager pm=getPackageManager();
        new Thread(()->{
            // Reused buffer; push copies and clears it, so the worker never shares a list with the
            // UI thread.
            final List<Row> buf=new ArrayList<>(CHUNK);
            buf.add(header("内置功能"));
            for(String t:Actions.TYPES){
                if("app".equals(t)||"manage".equals(t)) continue; // 添加入口本身别选
                Row r=new Row(); r.kind=R_BUILTIN; r.type=t; r.text=Actions.typeName(t); buf.add(r);
            }
            // Built-ins go out as their own first batch, so they appear before the slower package
            // query finishes.
            push(buf);
            Intent it=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // A failing query yields an empty app list, leaving only the built-ins.
            List<ResolveInfo> list; try{ list=pm.queryIntentActivities(it,0);}catch(Throwable t){list=new ArrayList<>();}
            // If ranking throws, the query order stands.
            try{ UsageRank.sortResolveInfos(this,pm,list);}catch(Throwable ignore){}
            List<Row> starred=new ArrayList<>(), normal=new ArrayList<>();
            for(ResolveInfo ri:list){
                if(ri.activityInfo==null) continue;
                Row r=new Row(); r.kind=R_APP; r.text=String.valueOf(ri.loadLabel(pm)); r.pkg=ri.activityInfo.packageName;
                // An app is starred when UsageRank reports a last-use value above zero.
                r.star=UsageRank.lastUsedOf(this,r.pkg)>0;
                (r.star?starred:normal).add(r);
            }
            if(!starred.isEmpty()){
                buf.add(header("常用 / 最近用过"));
                // Only the first eight starred apps, in ranked order, go under the recent header;
                // with 12 starred, indices 0..7 appear there and all 12 appear again under all
                // apps.
                int n=Math.min(8,starred.size());
                for(int i=0;i<n;i++) buf.add(starred.get(i));
                push(buf);
            }
            buf.add(header("全部应用"));
            // Flushes whenever the buffer reaches CHUNK rows and the final push sends the rest;
            // one header plus 75 apps goes out as 30, 30 and 16.
            for(Row r:starred){ buf.add(r); if(buf.size()>=CHUNK) push(buf); }
            for(Row r:normal){ buf.add(r); if(buf.size()>=CHUNK) push(buf); }
            push(buf);
            // Posted after the last push, so all already holds every row when it is checked for
            // emptiness.
            runOnUiThread(()->{ scanBar.setVisibility(View.GONE); if(all.isEmpty()) empty.setVisibility(View.VISIBLE); });
        }).start();
    }

    private void push(List<Row> buf){
        // Empty buffers are skipped so no needless UI pass is posted.
        if(buf.isEmpty()) return; final List<Row> send=new ArrayList<>(buf); buf.clear();
        runOnUiThread(()->{ all.addAll(send);
            // Refilters with lastKey so rows arriving while a query is typed honour it.
            Ui.scanText(scanBar,"正在读应用… 已找到 "+all.size()+" 项"); filter(lastKey); });
    }

    private void filter(String q){
        lastKey=q==null?"":q.toLowerCase().trim(); shown.clear();
        // With no query every row is shown, including headers and the duplicate starred apps.
        if(lastKey.isEmpty()) shown.addAll(all);
        else for(Row r:all){
            // A non-empty query matches only app rows whose label or package contains it,
            // case-insensitively; headers and built-ins drop out, and contains keeps a starred
            // app, which is the same Row object in both sections, from being listed twice.
            if(r.kind==R_APP && ((r.text!=null&&r.text.toLowerCase().contains(lastKey))
                    ||(r.pkg!=null&&r.pkg.toLowerCase().contains(lastKey))) && !shown.contains(r)) shown.add(r);
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(shown.isEmpty()?View.VISIBLE:View.GONE);
    }

    private void addBuiltin(Row r){
        List<Shortcut> l=Actions.load(this);
        // The id is "s_" plus the current millisecond time; the package stays empty because a
        // built-in action has none.
        l.add(new Shortcut("s_"+System.currentTimeMillis(), r.type, r.text, ""));
        Actions.save(this,l);
        Toast.makeText(this,"已添加「"+r.text+"」，双击噜噜就能用",Toast.LENGTH_SHORT).show();
        notifyPet(); finish();
    }

    private void pick(Row r){
        String pkg=r.pkg, label=r.text;
        List<Shortcut> list=Actions.load(this);
        // Edits in place each shortcut whose id equals sid and sets its type to app; with makeNew
        // or an empty sid, a new "app_" entry is appended instead.
        if(!makeNew && !sid.isEmpty()){
            for(Shortcut c:list) if(c.id.equals(sid)){
                c.pkg=pkg; c.label=label; c.type="app";
            }
        } else
            list.add(new Shortcut("app_"+System.currentTimeMillis(),"app",label,pkg));
        Actions.save(this,list);
        Toast.makeText(this,"已添加「"+label+"」，双击噜噜就能打开",Toast.LENGTH_SHORT).show();
        notifyPet(); finish();
    }

    private final class PickAdapter extends BaseAdapter {
        @Override public int getCount(){ return shown.size(); }
        @Override public Object getItem(int i){ return shown.get(i); }
        @Override public long getItemId(int i){ return i; }
        /**
         * Headers are disabled so the list treats them as non-clickable separators.
         */
        @Override public boolean isEnabled(int position){ return shown.get(position).kind!=R_HEADER; }
        @Override public View getView(int pos,View cv,ViewGroup parent){
            Row r=shown.get(pos);
            if(r.kind==R_HEADER){
                // Header views are built fresh on every call and never recycled.
                TextView h=new TextView(AppPickActivity.this); h.setText(r.text); h.setTextSize(11.5f);
                h.setTypeface(null,Typeface.BOLD); h.setTextColor(Pal.c(0xFF93A2B5));
                h.setPadding(Ui.dp(AppPickActivity.this,4),Ui.dp(AppPickActivity.this,8),
                        Ui.dp(AppPickActivity.this,4),Ui.dp(AppPickActivity.this,6)); return h;
            }
            // convertView is reused only when it is a LineRow, since a header TextView can come
            // back as convertView.
            LineRow v=(cv instanceof LineRow)?(LineRow)cv:new LineRow(AppPickActivity.this); v.bind(r); return v;
        }
    }

    private final class LineRow extends LinearLayout {
        final ImageView iv; final TextView tv; final TextView em;
        LineRow(Context c){ super(c); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundResource(R.drawable.bg_card);
            int p=Ui.dp(c,10); setPadding(p,p,p,p);
            LayoutParams lp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin=Ui.dp(c,7); setLayoutParams(lp);
            // The 38dp rounded box holds both a 30dp icon view and an emoji text; bind shows one
            // and hides the other.
            FrameLayout iconBox=new FrameLayout(c); int s=Ui.dp(c,38);
            GradientDrawable g=new GradientDrawable(); g.setColor(Pal.bg()); g.setCornerRadius(Ui.dp(c,12));
            iconBox.setBackgroundDrawable(g);
            iv=new ImageView(c); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int inner=Ui.dp(c,30);
            FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(inner,inner); ip.gravity=Gravity.CENTER;
            iconBox.addView(iv,ip);
            em=new TextView(c); em.setTextSize(19); em.setGravity(Gravity.CENTER); em.setIncludeFontPadding(false);
            iconBox.addView(em,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            addView(iconBox,new LayoutParams(s,s));
            tv=new TextView(c); tv.setTextSize(14.5f); tv.setTextColor(Pal.text());
            tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams tp=new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
            tp.leftMargin=Ui.dp(c,11); tv.setLayoutParams(tp); addView(tv);
        }
        void bind(Row r){
            tv.setText((r.star?"★ ":"")+r.text);
            // App rows show the package icon through IconLoader; other rows show the type's emoji
            // and clear the image and tag, so a row recycled from an app shows no leftover icon.
            if(r.kind==R_APP && r.pkg!=null){ iv.setVisibility(View.VISIBLE); em.setVisibility(View.GONE);
                IconLoader.into(AppPickActivity.this,r.pkg,iv);
            } else { iv.setVisibility(View.GONE); iv.setImageDrawable(null); iv.setTag(null);
                em.setVisibility(View.VISIBLE); em.setText(Actions.typeIcon(r.type)); }
        }
    }

    /**
     * Sends the RELOAD action to PetService so it rereads the saved list; from API 26 it is
     * started as a foreground service, and any start failure is ignored.
     */
    private void notifyPet(){ try{ Intent i=new Intent(this,PetService.class).setAction("com.ralledor.pet.RELOAD");
        if(Build.VERSION.SDK_INT>=26) startForegroundService(i); else startService(i);}catch(Exception ignore){} }
}
