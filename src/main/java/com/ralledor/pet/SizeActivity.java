/*
 * Lists remembered measurements such as shoe sizes, grouped by person, and lets the user add,
 * copy, edit or delete them. Every view is rebuilt by draw(), which clears the shared box
 * container and refills it from Size. Each save, edit or delete calls draw() again, so the list is
 * never patched in place. New entries go through a chain of input sheets (who, what, value, note),
 * and each step opens the next only from its own callback.
 */
package com.ralledor.pet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 这是个多少：记鞋码、尺寸、身高这类每次填表前都要重新找一遍的数。
 *  按人分组列出，每一条可以复制、修改或删除；太久没动过的数会问一句还准不准。 */
public class SizeActivity extends BaseActivity {

 /**
  * The only container draw() empties and refills. It is created in onCreate before the first
  * draw(), so draw() must not run earlier.
  */
 private LinearLayout box;

 @Override protected void onCreate(Bundle b){
  super.onCreate(b);
  LinearLayout root = new LinearLayout(this);
  root.setOrientation(LinearLayout.VERTICAL);
  root.setBackgroundColor(Pal.bg());
  ScrollView sv = new ScrollView(this); sv.addView(root); setContentView(sv);
  root.addView(Ui.pageHeader(this,"这是个多少","每次填之前都要重新找一遍的那些数",
    new View.OnClickListener(){ @Override public void onClick(View v){ finish(); }}));

  box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
  box.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,40));
  box.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
  root.addView(box);
  draw();
 }

 private void draw(){
  // Clearing first is what lets draw() be called again after every change without cards piling up
  // twice.
  box.removeAllViews();

  TextView add = Ui.roundBtn(this,"＋ 记一个数",Pal.c(0xFF5C6B7A),false);
  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2);
  lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this,14);
  add.setLayoutParams(lp);
  add.setOnClickListener(new View.OnClickListener(){
   @Override public void onClick(View v){ askWho(); }});
  box.addView(add);

  List<String> whos = Size.whos(this);
  // With no people saved at all, a single invitation card replaces the grouped list, and its row
  // starts the same add chain.
  if(whos.isEmpty()){
   Ui.Card c = Ui.card(this,"还没有存下一个数","鞋码、床的尺寸、孩子的身高都能放这儿");
   c.body.addView(Ui.row(this,"📏",Pal.accent(),"从最常填的那个数开始",
     "能在三十秒里想起来就不必记，想不起来的才需要","记一个",new View.OnClickListener(){
     @Override public void onClick(View v){ askWho(); }}));
   box.addView(c.root);
  }else{
   for(String w: whos){
    List<Size.I> ls = Size.list(this,w);
    Ui.Card c = Ui.card(this,w,ls.size()+" 个数，最近动过的排在上面");
    for(final Size.I p: ls){
     // The subtitle is the age alone when the note is null or empty. Otherwise a full-width space
     // and the note are appended to the age.
     String sub = p.note==null||p.note.isEmpty()? p.ageText() : p.ageText()+"　"+p.note;
     // Stale entries swap the ruler icon for a clock and use a grey tint in place of blue.
     c.body.addView(Ui.row(this, p.stale()?"🕒":"📏",
       Pal.c(p.stale()?0xFF93A2B5:0xFF7C9CFF), p.whatVal(), sub, p.valueText(),
       new View.OnClickListener(){ @Override public void onClick(View v){ openSheet(p); }}));
    }
    box.addView(c.root);
   }
  }

  // 有老得太久的数就在提示前问一句还准不准，并记下已经问过
  Size.I old = Size.staleSay(this);
  String tip = "★什么都默认不说：尺码表一旦由它负责，买错就成了它的错——而该负责的从来是那只鞋自己。\n\n"
   + "★<b>同一个人的同一种东西只留一个数</b>。留两个相近的不是保险，是让主人在结算那一页对着两个答案发愣。\n\n"
   + "★唯一的例外是老得太厉害：超过一年的数它会问一句「还准吗」，一年最多问一次。尺寸是真的会变的——孩子过个夏天，老人瘦一圈。\n\n"
   + "★这里不存证件号码、不存密码提示、也不存完整地址。那样进来就变成了别人拿起手机就有的东西。";
  if(old != null){
   // The entry is marked before the text is built, so it counts as asked even though the question
   // only appears in the tip block.
   Size.markStale(this, old.id);
   tip = "「"+old.whoVal()+"的"+old.whatVal()+"」这个数"+old.ageText()+"了——还准吗？\n\n" + tip;
  }
  box.addView(Ui.tipBlock(this, tip));
 }

 // ── 录入链：对象 → 什么东西 → 多少 → 备注（备注可以空着） ──

 private void askWho(){
  Ui.inputSheet(this,"这是给谁的","写个称呼：我妈、对象、孩子、我自己都行","我自己","",
    new Ui.OnText(){@Override public void ok(String t){
     // A blank name falls back to the same default the hint shows, so this step never ends the
     // chain.
     if(t.trim().isEmpty()) t="我自己";
     askWhat(t.trim());}}).show();
 }

 private void askWhat(final String who){
  Ui.inputSheet(this,"什么东西的什么数","比如：鞋码 / 上衣 / 床的宽度 / 戒指圈号","东西","",
    new Ui.OnText(){@Override public void ok(final String what){
     // A blank item name ends the chain quietly and nothing is stored. The value step below does
     // the same.
     if(what.trim().isEmpty()) return;
     askValue(who, what.trim());}}).show();
 }

 private void askValue(final String who, final String what){
  Ui.inputSheet(this,"是多少","★照你平时会写的那个写法就行，它不替你换算","41 / 180cm / 偏大一码","",
    new Ui.OnText(){@Override public void ok(final String val){
     if(val.trim().isEmpty()) return;
     askNote(who, what, val.trim());}}).show();
 }

 private void askNote(final String who, final String what, final String val){
  Ui.inputSheet(this,"还要说什么吗","比如：那家店偏小、脚背高、垫了鞋垫——没有就空着","备注","",
    new Ui.OnText(){@Override public void ok(String note){
     // Only the note may be empty; it is trimmed and passed on as is.
     Size.put(SizeActivity.this, who, what, val, note.trim());
     Toast.makeText(SizeActivity.this,"记下了，要用的时候在这儿。",Toast.LENGTH_SHORT).show();
     draw();}}).show();
 }

 // ── 查看一条：复制、修改、删除 ──

 private void openSheet(final Size.I p){
  LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
  body.addView(Ui.row(this,"📏",Pal.accent(), p.line(), p.ageText(), p.valueText(), null));
  if(p.note!=null && !p.note.isEmpty())
   body.addView(Ui.row(this,"📝",Pal.c(0xFF93A2B5),"当时留的那句", p.note, "",null));
  body.addView(Ui.row(this,"📋",Pal.c(0xFF5AC8A8),"抄出去","填表那一页直接粘上去就行","复制",
    new View.OnClickListener(){@Override public void onClick(View v){ copyOut(p); }}));
  body.addView(Ui.row(this,"✏️",Pal.text(),"改这个数","★改了就等于作废旧的——同一个格子不留两个答案","改",
    new View.OnClickListener(){@Override public void onClick(View v){ askEdit(p); }}));
  Ui.sheet(this, p.whatVal(), p.whoVal()+"　"+p.ageText(), body,
   null, null, "删掉这一条", new Runnable(){ @Override public void run(){
    Size.remove(SizeActivity.this, p.id);
    Toast.makeText(SizeActivity.this,"删了。",Toast.LENGTH_SHORT).show();
    draw();}}).show();
 }

 private void copyOut(Size.I p){
  try{
   ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
   cm.setPrimaryClip(ClipData.newPlainText("size", p.line()));
   // Runs only after the clipboard write succeeds. Any exception there skips it and shows the
   // fallback toast.
   Size.used(this, p.id);
   Toast.makeText(this,"已经抄好了，到那一页直接粘。",Toast.LENGTH_SHORT).show();
  }catch(Exception e){
   Toast.makeText(this,"这台手机不让抄，把它点开留下个数就行。",Toast.LENGTH_SHORT).show();
  }
 }

 private void askEdit(final Size.I p){
  Ui.inputSheet(this,"改成多少","写入新的那个数，旧的就不留了","多少",p.value,
    new Ui.OnText(){@Override public void ok(String v){
     // A blank answer keeps the old value, so clearing "41" and confirming still saves "41".
     final String nv = v.trim().isEmpty() ? p.value : v.trim();
     Ui.inputSheet(SizeActivity.this,"那句备注要不要改","没有就空着","备注",p.note,
      new Ui.OnText(){@Override public void ok(String note){
       // The person and item come from the existing entry, so only the value and note can change
       // here.
       Size.put(SizeActivity.this, p.whoVal(), p.whatVal(), nv, note.trim()); draw();}}).show();
    }}).show();
 }
}
