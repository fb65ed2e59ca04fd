/*
 * Screen that lists the automation rules stored by `Auto` and lets the user turn a rule on or off,
 * change its action, delete it or build a new one. Building a rule is a chain: `pickTrigger`, then
 * `pickArg` only for triggers that need a value, then `pickAction`, which opens `PickerActivity`
 * for a result. The choices made so far are held in the pending fields until `onActivityResult`
 * combines them with the returned action token. After every change, `refresh` rebuilds the rule
 * list from storage.
 */
package com.ralledor.pet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/** 场景自动化——「如果…就…」的规则自己搭。 */
public class AutoActivity extends BaseActivity {
    /**
     * Filled with rule rows by `refresh`, which clears and rebuilds it on each call.
     */
    private LinearLayout listBox;

    /**
     * Pending-rule state carried across the picker steps and into `onActivityResult`. `pendIdx` -1
     * means a new rule; any other value is the index of the rule whose action is being replaced.
     */
    private int pendIdx = -1;
    private String pendTrig = null;
    private int pendAt = 0;
    /**
     * Request code that `onActivityResult` matches to recognise the action picker's reply.
     */
    private static final int REQ_ACT = 31;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ScrollView sv=new ScrollView(this); sv.setBackgroundColor(Pal.bg());
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad=Ui.dp(this,14f); box.setPadding(pad,pad,pad,pad);
        box.addView(Ui.pageHeader(this,"场景自动化","「如果…就…」自己搭：插上充电器、到家、几点了…",v -> finish()));

        Ui.Card k=Ui.card(this,"我的规则","点一条可以开关 / 换动作 / 删掉");
        listBox=new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL); k.body.addView(listBox);
        box.addView(k.root);

        Ui.Card k2=Ui.card(this,"加一条规则","先挑什么时候触发，再挑要做什么");
        // Resetting `pendIdx` here makes the next picker result add a new rule instead of editing
        // one chosen earlier from `menu`.
        k2.body.addView(Ui.row(this,"➕",Pal.c(0xFF5AC8A8),"添加规则","触发条件 → 要做的事","去挑",v -> {pendIdx=-1; pickTrigger();}));
        box.addView(k2.root);

        box.addView(Ui.tipBlock(this,
                "能做什么和别处是共用的：系统开关、任意应用、应用里的功能、桌面小部件，还有噜噜自己的功能（专注 / 装扮 / 报天气 / 备份…）都能当动作。\n"+
                "带参数的规则（每天几点、电量低于、玩手机超过）一天只响一次，到点那会儿锁屏的话，解锁后 30 分钟内会补上；\n"+
                "「到家 / 出门」要先去「我的常驻地」存好地方，噜噜才知道哪儿是家。\n"+
                "噜噜被收起来的时候不跑自动化——它不在桌面上，喊了你也听不见。"));
        sv.addView(box); setContentView(sv); refresh();
    }

    private void refresh(){
        // Guards against being called before `onCreate` has built the list container.
        if (listBox==null) return;
        listBox.removeAllViews();
        final List<Auto.Rule> all=Auto.list(this);
        if (all.isEmpty()){
            listBox.addView(Ui.empty(this,"⚡","还没有规则","在下面加一条试试：比如「插上充电器 → 看天气」"));
            return;
        }
        for (int i=0;i<all.size();i++){
            // Only the index is captured. `menu` reloads the list and checks the bounds again,
            // because rules may have changed since this row was drawn.
            final int idx=i; final Auto.Rule r=all.get(i);
            listBox.addView(Ui.row(this,Auto.trigIcon(r.trig),
                    Pal.c(r.on?0xFF5AC8A8:0xFFB6C2D0),
                    Auto.describe(this,r), Auto.trigName(r.trig)+" 时自动做", r.on?"开着":"关着",
                    v -> menu(idx)));
        }
    }

    private void menu(final int idx){
        final List<Auto.Rule> all=Auto.list(this);
        if (idx<0||idx>=all.size()) return;
        final Auto.Rule r=all.get(idx);
        Ui.pickSheet(this,"这条规则",Auto.describe(this,r),
                new String[]{r.on?"🔴":"🟢","✏️","🗑"},
                new String[]{r.on?"先关掉":"打开它","换一个动作","删掉这条"}, null,
                new Ui.OnPick(){public void pick(int w){
                    // Choice 0 toggles the rule by index. Choice 1 keeps its trigger and argument
                    // as pending and goes straight to picking an action. Any other choice deletes
                    // the rule by index.
                    if (w==0){ Auto.setOn(AutoActivity.this,idx,!r.on); refresh(); Toast.makeText(AutoActivity.this,r.on?"已关掉":"已打开",Toast.LENGTH_SHORT).show(); }
                    else if (w==1){ pendIdx=idx; pendTrig=r.trig; pendAt=r.at; pickAction(); }
                    else { Auto.remove(AutoActivity.this,idx); refresh(); Toast.makeText(AutoActivity.this,"删掉啦",Toast.LENGTH_SHORT).show(); }
                }}).show();
    }

    private void pickTrigger(){
        String[] em=new String[Auto.TRIGGERS.length], lb=new String[Auto.TRIGGERS.length], sb=new String[Auto.TRIGGERS.length];
        for (int i=0;i<Auto.TRIGGERS.length;i++){ em[i]=Auto.TRIGGERS[i][2]; lb[i]=Auto.TRIGGERS[i][1];
            // The hint under each trigger depends on its id: "clock" and "home" get their own
            // text, and every other trigger gets the generic one.
            sb[i]="clock".equals(Auto.TRIGGERS[i][0])?"比如每天 8 点让它报天气":"home".equals(Auto.TRIGGERS[i][0])?"要先存过常驻地":"到了这个时刻就自动做一次"; }
        Ui.pickSheet(this,"什么时候触发","挑一个条件",em,lb,sb,new Ui.OnPick(){public void pick(int w){
            // `pendAt` is cleared so that a value chosen for an earlier trigger does not carry
            // over to a trigger that takes none.
            pendTrig=Auto.TRIGGERS[w][0]; pendAt=0;
            if (Auto.needsArg(pendTrig)) pickArg(); else pickAction();
        }}).show();
    }

    private void pickArg(){
        String[] lb; int[] vals; String icon;
        // The stored values have different units per trigger: battery thresholds are percentages,
        // screen time is minutes (120 = 2 hours), and clock times are minutes since midnight (480
        // = 8 × 60 = 08:00).
        if ("battery".equals(pendTrig)){ lb=new String[]{"电量低于 10%","电量低于 15%","电量低于 20%","电量低于 30%","电量低于 50%"}; vals=new int[]{10,15,20,30,50}; icon="🪫"; }
        else if ("screentime".equals(pendTrig)){ lb=new String[]{"今天玩了 1 小时","今天玩了 2 小时","今天玩了 3 小时","今天玩了 5 小时"}; vals=new int[]{60,120,180,300}; icon="📱"; }
        else { lb=new String[]{"06:00","07:00","08:00","09:00","12:00","15:00","18:00","21:00","22:00","23:00"}; vals=new int[]{360,420,480,540,720,900,1080,1260,1320,1380}; icon="⏰"; }
        String[] em=new String[lb.length]; for(int i=0;i<em.length;i++) em[i]=icon;
        // `vals` is captured by the callback, and the index picked maps straight to its value.
        Ui.pickSheet(this,"到什么程度","一天只会响一次",em,lb,null,new Ui.OnPick(){public void pick(int w){
            pendAt=vals[w]; pickAction();
        }}).show();
    }

    private void pickAction(){
        // Builds the subtitle for the action picker, appending the argument text only for triggers
        // that take one.
        String when = Auto.needsArg(pendTrig)? Auto.trigName(pendTrig)+" "+Auto.argText(pendTrig,pendAt) : Auto.trigName(pendTrig);
        Intent it=new Intent(this,PickerActivity.class);
        // `PickerActivity` is expected to reply with a "token" extra naming the chosen action.
        it.putExtra("mode",1).putExtra("target","auto")
          .putExtra("title","那就做——").putExtra("sub",when+" 的时候，让它做这件事");
        // If the picker can't be started, an error toast is shown and the pending fields stay as
        // they were.
        try{ startActivityForResult(it,REQ_ACT); }catch(Exception e){ Toast.makeText(this,"打不开选择页："+e.getMessage(),Toast.LENGTH_SHORT).show(); }
    }

    protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        if (req==REQ_ACT && res==RESULT_OK && data!=null){
            String tok=data.getStringExtra("token");
            if (tok!=null && !tok.isEmpty()){
                // If no trigger is pending, the rule falls back to the "charge" trigger.
                if (pendTrig==null) pendTrig="charge";
                String when = Auto.needsArg(pendTrig)? Auto.trigName(pendTrig)+" "+Auto.argText(pendTrig,pendAt) : Auto.trigName(pendTrig);
                String actTxt=Actions.tokenLabel(this,tok);
                if (pendIdx>=0){ // 改动作
                    List<Auto.Rule> all=Auto.list(this);
                    // The edit is applied only if the index still exists in the freshly loaded
                    // list, and then the whole list is saved back.
                    if (pendIdx<all.size()){ all.get(pendIdx).act=tok; Auto.save(this,all); }
                } else {
                    Auto.Rule r=new Auto.Rule(); r.trig=pendTrig; r.at=pendAt; r.act=tok;
                    Auto.add(this,r);
                }
                // Clears the pending state so the next flow starts from scratch.
                pendIdx=-1; pendTrig=null; pendAt=0; refresh();
                Toast.makeText(this,"已加上："+when+" → "+actTxt,Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this,"没拿到要做什么，规则没加上",Toast.LENGTH_SHORT).show();
        }
    }
}
