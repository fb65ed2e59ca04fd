/*
 * Lets the user record where a seasonal or rarely used item is stored, then browse, search and
 * update those records. Creating an entry walks through four input sheets (item, place, when it
 * will be needed, note), each passing its answers to the next, and only the last one saves through
 * Stash. Every change ends by calling drawList, which rebuilds only listBox from Stash: search
 * results when there is a query, otherwise one card per "when" group plus a capped card of older
 * moved entries. Tapping a row opens a sheet for that record, where the user can mark it found,
 * move it, edit it or delete it.
 */
package com.ralledor.pet;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 收在哪儿了 — 把一样东西、它收在的地方、什么时候会用，记一次就忘。
// 按"什么时候会用"分组列出；挪过地方的旧记录单独一层。
public class StashActivity extends BaseActivity {

	/**
	 * Outer padded column holding the search box, the add button, listBox and the tip block, in
	 * that order.
	 */
	private LinearLayout box;
	/**
	 * The only container drawList clears and refills, so the search box, button and tips above and
	 * below it survive every redraw.
	 */
	private LinearLayout listBox;
	/**
	 * Latest raw search text; it is only trimmed when read in drawList.
	 */
	private String key = "";

	/* ---------- 根 ---------- */

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Pal.bg());

		ScrollView sv = new ScrollView(this);
		sv.addView(root);
		setContentView(sv);

		root.addView(Ui.pageHeader(this, "收在哪儿了",
				"换季收进去的、一年才用一次的", new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}));

		/* --- box --- */
		box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		int s = Ui.dp(this, 14);
		// The larger bottom padding keeps the last tip clear of the screen edge when scrolled to
		// the end.
		box.setPadding(s, s, s, Ui.dp(this, 40));
		box.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(box);

		// 搜索框——关键词空着就显示全部分组
		TextView search = Ui.searchBox(this, "搜：东西、地方、那句「什么时候用」");
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sp.topMargin = Ui.dp(this, 14);
		search.setLayoutParams(sp);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence c, int st, int co, int af) {}
			public void onTextChanged(CharSequence c, int st, int bf, int co) {}
			// Every edit redraws, so the list filters as the user types with no submit step.
			public void afterTextChanged(Editable e) {
				key = String.valueOf(e);
				drawList();
			}
		});
		box.addView(search);

		// 主操作——放在容器里、跟在搜索框下面
		TextView addBtn = Ui.roundBtn(this, "＋ 收一样", Pal.c(0xFF5C6B7A), false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = Ui.dp(this, 12);
		addBtn.setLayoutParams(lp);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askWhat();
			}
		});
		box.addView(addBtn);

		listBox = new LinearLayout(this);
		listBox.setOrientation(LinearLayout.VERTICAL);
		box.addView(listBox);
		// Must run after listBox is attached; the tip block added next therefore always stays
		// below the list.
		drawList();

		box.addView(Ui.tipBlock(this,
				"★<b>一个东西只有一个地方。</b>同名再记一条，等于它搬了家——新的上位，旧的落到「以前放在那儿」里去。两个答案等于没有答案。\n\n"
						+ "★第二个格子问的是<b>什么时候才会又用到它</b>，不是它属于哪一类：过了年才想起的东西，按月份记最没用，按时候记才会在那时候自己浮上来。\n\n"
						+ "★<b>「找到了」这一步要按。</b>找到的那一刻人手里正拿着它，这是全天底下更正位置信息最好的时候——而多数清单没给它留过出口。\n\n"
						+ "★这一页不做统计：不去算「你有几样东西找不着」。写下一条的门槛越低，它才越有可能是有用的那一页。"));
	}

	/* ---------- 分组列表 ---------- */

	private void drawList() {
		// Clears the previous render, so repeated calls never stack duplicate cards.
		listBox.removeAllViews();

		String k = key.trim();
		// A non-blank query shows only the search card and returns early, hiding both the groups
		// and the moved list.
		if (!k.isEmpty()) {
			List<Stash.P> hit = Stash.find(this, k);
			Ui.Card card = Ui.card(this, "搜「" + k + "」", hit.size() + " 条对得上");
			if (hit.isEmpty()) {
				card.body.addView(Ui.row(this, "🔍", Pal.c(0xFF93A2B5),
						"没有对得上的", "再换一半句试试：事儿的名字、那个柜子的名字都算", "", null));
			} else {
				for (final Stash.P p : hit) {
					card.body.addView(rowOf(p));
				}
			}
			listBox.addView(card.root);
			return;
		}

		// A LinkedHashMap keeps the group order Stash returns, so cards appear in that order.
		LinkedHashMap<String, List<Stash.P>> g = Stash.groups(this);
		if (g.isEmpty()) {
			Ui.Card card = Ui.card(this, "还没有收进来一样",
					"换季的、一年才用一次的都值得写一句");
			card.body.addView(Ui.row(this, "📦", Pal.accent(),
					"从最怕找不着的那样开始", "写清楚地方就行，别的都可以不写",
					"收一样", new View.OnClickListener() {
						public void onClick(View v) {
							askWhat();
						}
					}));
			listBox.addView(card.root);
			return;
		}

		for (Map.Entry<String, List<Stash.P>> e : g.entrySet()) {
			String when = e.getKey();
			List<Stash.P> l = e.getValue();
			// Stash's label for records with no "when" is reworded for the card title only; the
			// group key itself is unchanged.
			String title = "没说什么时候用".equals(when) ? "还没说什么时候用" : when;
			Ui.Card card = Ui.card(this, title, l.size() + " 样");
			for (final Stash.P p : l) {
				card.body.addView(rowOf(p));
			}
			listBox.addView(card.root);
		}

		// 挪过地方的旧记录：最多列 8 条，每条只露东西、原来的地方和时间
		List<Stash.P> moved = Stash.moved(this);
		if (!moved.isEmpty()) {
			Ui.Card old = Ui.card(this, "以前放在那儿",
					"挪过地方的，旧的在这一层——知道自己没记错");
			int n = 0;
			for (final Stash.P p : moved) {
				// The post-increment caps the card at eight rows: n runs 0 to 7 for the first
				// eight rows, and the ninth sees 8 and stops.
				if (n++ >= 8) {
					break;
				}
				old.body.addView(Ui.row(this, "📋", Pal.c(0xFF93A2B5),
						p.whatVal(), "原来在：" + p.whereVal() + "　" + p.agoText(), "", null));
			}
			listBox.addView(old.root);
		}
	}

	// 一样东西的一行：地方当正文，有备注就跟在后面，最后一行是时间；点开是这一条的抽屉
	private View rowOf(final Stash.P p) {
		// Builds the subtitle as place, an optional note line, then the age text. For example,
		// "closet top shelf", then "in the red box", then the age.
		String sub = p.whereVal();
		if (p.note != null && !p.note.isEmpty()) {
			sub += "\n" + p.note;
		}
		sub += "\n" + p.agoText();
		// Records never marked found get no count text and the default accent colour, so they look
		// different from items already found.
		String value = p.hit > 0 ? "找过 " + p.hit + " 回" : "";
		return Ui.row(this, "📦", p.hit > 0 ? Pal.c(0xFF7C9CFF) : Pal.accent(),
				p.whatVal(), sub, value, new View.OnClickListener() {
					public void onClick(View v) {
						openSheet(p);
					}
				});
	}

	/* ---------- 逐格问 ---------- */

	private void askWhat() {
		Ui.inputSheet(this, "收的是什么", "一句话就行，比如：圣诞树的灯串", "东西", "", new Ui.OnText() {
			public void ok(String t) {
				// A blank item name ends the whole flow silently and saves nothing.
				if (t.trim().isEmpty()) {
					return;
				}
				askWhere(t.trim());
			}
		}).show();
	}

	private void askWhere(final String what) {
		Ui.inputSheet(this, "放在哪儿了",
				"★照嘴上会说的那么写：客厅电视柜第二个抽屉下层",
				"地方", "", new Ui.OnText() {
			public void ok(String w) {
				// The place is not checked here, so an empty place still moves on to the next
				// step.
				askWhen(what, w.trim());
			}
		}).show();
	}

	private void askWhen(final String what, final String where) {
		Ui.inputSheet(this, "什么时候才会又用到它",
				"比如：过年 / 天冷 / 回老家 / 孩子开学——想不起就没机会被想起，可以空着",
				"什么时候", "", new Ui.OnText() {
			public void ok(String t) {
				askNote(what, where, t.trim());
			}
		}).show();
	}

	private void askNote(final String what, final String where, final String when) {
		Ui.inputSheet(this, "还要说点什么",
				"★没有就空着——地方写清楚就已经很有用了",
				"备注", "", new Ui.OnText() {
			public void ok(String note) {
				// The only save point of the add flow; dismissing any earlier sheet discards all
				// answers given so far.
				Stash.put(StashActivity.this, what, where, when, note.trim());
				Toast.makeText(StashActivity.this, "记下了，找的时候在这儿。",
						Toast.LENGTH_SHORT).show();
				// Clears the filter so the redraw shows the grouped view that holds the new entry.
				key = "";
				drawList();
			}
		}).show();
	}

	/* ---------- 单条的抽屉 ---------- */

	private void openSheet(final Stash.P p) {
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);

		String lead = p.agoText() + "，放在：\n" + p.whereVal();
		// The "needed at" line is added only when a real time was given, not Stash's label for
		// records with no time.
		if (!"没说什么时候用".equals(p.whenVal())) {
			lead += "\n到" + p.whenVal() + "的时候会用到它";
		}
		body.addView(Ui.row(this, "📍", Pal.accent(), p.whatVal(),
				lead, "", null));
		if (p.note != null && !p.note.isEmpty()) {
			body.addView(Ui.row(this, "📝", Pal.c(0xFF93A2B5),
					"当时留的那句", p.note, "", null));
		}

		// 找到了：记一次找到，然后重画列表
		body.addView(Ui.row(this, "✅", Pal.c(0xFF5AC8A8),
				"找到了", "★找到了就按一下：找得多，以后它就排在更前面", "找到了",
				new View.OnClickListener() {
					public void onClick(View v) {
						// Records the find by id and redraws so the list reflects the new count.
						Stash.found(StashActivity.this, p.id);
						drawList();
					}
				}));
		// 挪了地方：问新的地方，旧的落到"以前放在那儿"
		body.addView(Ui.row(this, "🚚", Pal.c(0xFF7C9CFF),
				"挪到别的地方了", "旧的会自动落到「以前放在那儿」，这儿只会剩一个答案",
				"改地方", new View.OnClickListener() {
					public void onClick(View v) {
						askMove(p);
					}
				}));

		body.addView(Ui.row(this, "✏️", Pal.text(), "改一下备注和那句话",
				"什么时候会用到、还有什么要交代的", "改", new View.OnClickListener() {
					public void onClick(View v) {
						askEdit(p);
					}
				}));

		// The delete action removes by id, confirms with a toast, then redraws.
		Ui.sheet(this, p.whatVal(), p.whereVal(), body, null, null,
				"删掉这一条", new Runnable() {
					public void run() {
						Stash.remove(StashActivity.this, p.id);
						Toast.makeText(StashActivity.this, "删了。", Toast.LENGTH_SHORT).show();
						drawList();
					}
				}).show();
	}

	private void askMove(final Stash.P p) {
		Ui.inputSheet(this, "现在放在哪儿了", "写新的地方；旧的那条会自动退下去",
				"地方", p.where, new Ui.OnText() {
					public void ok(String where) {
						Stash.put(StashActivity.this, p.whatVal(), where.trim(),
								p.whenVal().equals("没说什么时候用") ? "" : p.when, p.note);
						Toast.makeText(StashActivity.this, "好，现在只记着这一个新地方。",
								Toast.LENGTH_SHORT).show();
						drawList();
					}
				}).show();
	}

	/**
	 * Two chained sheets, time and then note; the note sheet opens only after the time sheet is
	 * confirmed.
	 */
	private void askEdit(final Stash.P p) {
		Ui.inputSheet(this, "什么时候才会又用到它", "没有就空着",
				"什么时候", p.when, new Ui.OnText() {
					public void ok(String when) {
						final String w = when.trim();
						Ui.inputSheet(StashActivity.this, "备注", "没有就空着",
								"备注", p.note, new Ui.OnText() {
							public void ok(String note) {
								// Passes the unchanged p.where, so editing never moves the item.
								Stash.edit(StashActivity.this, p.id, p.where, w, note.trim());
								drawList();
							}
						}).show();
					}
				}).show();
	}
}
