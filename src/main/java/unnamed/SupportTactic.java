/*
 * Support tactic loaded from bytes. When triggered it adds healOnTrigger to base HP, can unhide
 * stealthy soldiers and can cancel tactics with other ids. While state is 1 it adds healPerUpdate
 * on each update. previousPhase records the state at trigger time so that update can re-hide
 * stealthy soldiers once state is 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 辅助战术（照明、治疗等）
 */
public final class SupportTactic extends Tactic {

	/**
	 * 触发时是否解除士兵的隐形状态
	 */
	private boolean revealHidden;
	/**
	 * 奖金百分比
	 */
	private int bonusStep;
	/**
	 * 触发时传给addBaseHp的值
	 */
	private int healOnTrigger;
	/**
	 * 激活期间每次更新传给addBaseHp的值
	 */
	private int healPerUpdate;
	/**
	 * 触发时是否取消其他类型的战术
	 */
	private boolean resetsOthers;
	/**
	 * 保存一个临时变量，保存战术的前一个状态
	 */
	private int previousPhase;


	public SupportTactic(GameView owner) {
		super(owner);
	}

	/**
	 * 按字节加载战术数据
	 *
	 * @see Tactic#apply(LittleEndianReader)
	 */
	public final void apply(LittleEndianReader reader) {
		// The read order is the byte layout of one record: id, two strings, a skipped byte, two
		// 2-byte tick counts, then five 1-byte fields.
		id = reader.readUnsigned(1);
		title = reader.readString();
		description = reader.readString();
		reader.readUnsigned(1);// 跳过一个字节
		activeTicks = reader.readUnsigned(2);
		cooldownTicks = reader.readUnsigned(2);
		revealHidden = reader.readUnsigned(1) == 1;
		bonusStep = reader.readUnsigned(1);
		healOnTrigger = reader.readUnsigned(1);
		healPerUpdate = reader.readUnsigned(1);
		resetsOthers = reader.readUnsigned(1) == 1;
	}

	// =================================================== 战术增效
	public final void applyBonus(Soldier sprite) {
		if (state != 1)
			return;
		// A bonusStep of 3 sets bstValue to 300, and 0 leaves it unchanged.
		if (bonusStep != 0)
			sprite.bstValue = bonusStep * 100;
	}

	public final void trigger() {
		if (!activate())
			return;
		if (id == 3) {
			effect = new FlareEffect(this);
		} else {
			effect = new InstantEffect(this);
		}
		previousPhase = state;
		owner.addBaseHp(healOnTrigger);
		for (int i = 0; i < owner.enemyLayer.items.size; i++) {
			Soldier soldier = (Soldier) owner.enemyLayer.get(i);
			// 解除隐形状态
			if (revealHidden) {
				if (soldier.stealthy)
					soldier.hidden = false;
			}
		}
		// 取消其他类型的战术
		if (resetsOthers) {
			for (int i = 0; i < owner.tactics.length; i++) {
				// Tactics that share this id, including this one, are not cancelled.
				if (owner.tactics[i].id != this.id) {
					owner.tactics[i].cancel();
				}
			}
		}
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		if (state == 1) {
			// With activeTicks 0, the tactic stays active until its effect finishes, then moves to
			// state 2 and drops the effect.
			if ((activeTicks == 0) && (effect.isFinished())) {
				setState(2);
				effect.release();
				effect = null;
				return;
			}
			effect.update();
			effect.paint(graphics);
		}
	}

	public final void update() {
		super.update();
		if (state == 1) {
			owner.addBaseHp(healPerUpdate);
		}
		// 恢复士兵的隐形状态
		if ((previousPhase == 1) && (state == 2)) {
			for (int i = 0; i < owner.enemyLayer.items.size; i++) {
				Soldier sprite = (Soldier) owner.enemyLayer.get(i);
				if (revealHidden) {
					if (sprite.stealthy) {
						sprite.hidden = true;
					}
				}
			}
		}
	}
}
