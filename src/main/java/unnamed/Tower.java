/*
 * Models a tower placed on the map tile grid that picks soldiers within its range, launches
 * missiles at them on a timer, and renders itself along with its level and upgrade progress. Its
 * base stats come from the TowerType table for its level and are adjusted by the player's upgrade
 * levels. updateTargeting fills the target list, and fire works from that list, so the list must
 * be kept current before firing. Upgrading begins with startUpgrade, and updateUpgrade then counts
 * ticks until it raises the level and recomputes the stats. Types 5 and 6 set off mines, and type
 * 7 reveals stealthy soldiers instead of shooting. Sprites are static and shared by all towers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends Drawable {
	/**
	 * Shared by every tower; each constructor overwrites it with its own GameView.
	 */
	private static GameView game;
	public TowerType towerData;
	private int gridX;
	private int gridY;

	public int towerType;
	/**
	 * Indexed by tower type; gameView.loadTowers fills it when it is still null.
	 */
	public static SpriteAnimation[] frames;
	private static SpriteAnimation baseSprite;
	private static SpriteAnimation missileSprite;
	/**
	 * Current targets in firing order. A Layer is used as a plain list here, and index 0 is the
	 * aimed target.
	 */
	private Layer targets;
	public int damage;
	private int fireInterval;
	public int range;
	private boolean passive = false;
	/**
	 * Holds the clock time of the last shot, since fire overwrites it with the current time;
	 * advanceTime adds to it, which pushes the next shot later.
	 */
	private long timeAccum;
	/**
	 * 0 while idle and 1 while firing; combined with facing to choose animRow.
	 */
	private int fireState;
	private int animRow;
	private int animFrame;
	public int level;
	/**
	 * Number of updateUpgrade calls since the upgrade started.
	 */
	private int upgradeTimer;
	private int effectFrame;
	public boolean upgrading;
	private long upgradeStartTime;
	private static Image levelImage;
	private int baseFrame;


	/**
	 * Upgrade length indexed by the current level. updateUpgrade compares it with a call count,
	 * while paint multiplies it by 1000 to pace the effect in milliseconds.
	 */
	private static int[] upgradeDurations = new int[] {
			3, 4, 5, 6, 7
	};

	public Tower(GameView gameView, Rect bounds, TowerType towerData) {
		super(bounds);
		new ObjectPool();
		game = gameView;
		this.towerData = towerData;
		if (frames == null) {
			gameView.loadTowers();
		}
		// Pixel position relative to the map origin divided by the tile size gives the tile row
		// and column, truncated toward zero.
		this.gridY = (bounds.y - game.mapOffsetY) / GameView.tileSize;
		this.gridX = (bounds.x - game.mapOffsetX) / GameView.tileSize;
		this.towerType = towerData.id;
		// Passive types fire by activating mines around their cell instead of launching missiles.
		if (this.towerType == 6 || this.towerType == 5) {
			this.passive = true;
		}

		this.damage = this.towerData.stats[TowerType.DAMAGE][0];
		// The skill level is capped at 4 so that it indexes bonusPercentA within range.
		int skillLevel = GameData.getUpgradeLevels()[0];
		if (skillLevel > 4) {
			skillLevel = 4;
		}

		this.damage = GraphicsUtil.applyBonus(this.damage,
				TowerUpgradeScreen.bonusPercentA[skillLevel]);

		// fire rate
		this.fireInterval = 100 * this.towerData.stats[TowerType.FIRE_RATE][0];
		skillLevel = GameData.getUpgradeLevels()[1];
		if (skillLevel > 4) {
			skillLevel = 4;
		}

		this.fireInterval = GraphicsUtil.applyBonus(this.fireInterval,
				-TowerUpgradeScreen.bonusPercentA[skillLevel]);

		this.range = this.towerData.stats[TowerType.RANGE][0];
		skillLevel = GameData.getUpgradeLevels()[2];
		if (skillLevel > 4) {
			skillLevel = 4;
		}

		this.range = GraphicsUtil.applyBonus(this.range,
				TowerUpgradeScreen.bonusPercentA[skillLevel]);
		this.facing = 1;
		this.animRow = this.getFrameRow(this.facing, this.fireState);
		// max targets per level
		int[] maxTargets = this.towerData.stats[TowerType.MAX_TARGETS];
		// The capacity comes from the last MAX_TARGETS entry, so the list can hold the highest
		// level's target count.
		this.targets = new Layer(maxTargets[maxTargets.length - 1]);

		// Runs on every construction and replaces the shared sprites loaded by earlier towers.
		loadSprites();
	}

	public final void paint(Graphics g) {

		if (frames == null) {
			return;
		}

		// Skips drawing when the tower lies wholly left of or above the origin, or starts beyond
		// the screen size widened by the current translation.
		if (this.bounds.x + this.bounds.width <= 0
				|| this.bounds.x > DeviceScreen.WIDTH + Math.abs(g.getTranslateX())
				|| this.bounds.y + this.bounds.height <= 0
				|| this.bounds.y > DeviceScreen.HEIGHT + Math.abs(g.getTranslateY())) {

			return;
		}

		// Type 7 advances its frame here, because fire returns before it reaches the frame step.
		if (towerType == 7) {
			animFrame++;
			if (animFrame >= frames[towerType].getFrameCount(1)) {
				animFrame = 0;
			}
		}

		// BASE ANIMATION
		this.baseFrame++;
		if (this.baseFrame >= baseSprite.getFrameCount(0)) {
			this.baseFrame = 0;
		}

		// Types 3 and 6 are drawn without a seat. The others get the seat sprite when their cell
		// is blocked, and both sprites are then lifted half a tile.
		if (towerType == 3 || towerType == 6) {
			frames[towerType].paint(g, animRow, animFrame, bounds.x, bounds.y);
		} else {
			if (game.isBlocked(this.bounds.x, this.bounds.y)) {
				baseSprite.paint(g, 0, this.baseFrame, this.bounds.x,
						this.bounds.y - (GameView.tileSize >> 1));
				frames[towerType].paint(g, animRow, animFrame, this.bounds.x,
						this.bounds.y - (GameView.tileSize >> 1));
			} else {
				frames[towerType].paint(g, animRow, animFrame, this.bounds.x,
						this.bounds.y);
			}
		}

		// Tower level
		GraphicsUtil.drawRegion(g, (this.bounds.x - 2) + (this.bounds.width >> 1),
				(this.bounds.y - 3) + (this.bounds.height >> 1), levelImage,
				0, this.level * 7, 10, 7, Graphics.BOTTOM | Graphics.RIGHT);

		// Upgrade animation
		if (this.upgrading) {
			missileSprite.paint(g, 0, effectFrame, this.bounds.x,
					this.bounds.y + 3);

			// Spreads the effect frames over the upgrade length. For example, a duration of 3 with
			// 10 frames gives 300 ms per frame.
			long animSpeed = (upgradeDurations[level] * 1000)
					/ missileSprite.getFrameCount(0);
			TimeSource.getInstance();
			long currentTime = System.currentTimeMillis();

			if (currentTime - this.upgradeStartTime >= animSpeed) {
				this.upgradeStartTime = currentTime;
				this.effectFrame++;
				// The frame stops on the last one instead of wrapping, so the effect holds until
				// the upgrade ends.
				this.effectFrame = this.effectFrame >= missileSprite
						.getFrameCount(0) - 1 ? missileSprite.getFrameCount(0) - 1
						: this.effectFrame;
			}

			g.setColor(0x00ff00);
			// The bar fills 24 pixels in proportion to progress; for example, a timer of 2 out of
			// a duration of 4 draws 12 pixels.
			g.fillRect((this.bounds.x) - 12, this.bounds.y + 10,
					24 * this.upgradeTimer
							/ upgradeDurations[this.level], 2);
			g.setColor(0);
			g.drawRect((this.bounds.x) - 12, this.bounds.y + 10, 24, 2);
		}
	}

	/**
	 * Prints the error and returns false if any resource fails to load.
	 */
	private static boolean loadSprites() {
		try {
			// released in releaseSprites()
			levelImage = AppManager.loadImage(levelImage, "/level.png");
			missileSprite = new SpriteAnimation("/missile", "towercreate", true);
			baseSprite = new SpriteAnimation("/tower", "towerseat", true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void releaseSprites() {
		levelImage = null;
		if (missileSprite != null) {
			missileSprite.release();
			missileSprite = null;
		}
		if (baseSprite != null) {
			baseSprite.release();
			baseSprite = null;
		}
	}

	public final void advanceTime(long deltaMs) {
		this.timeAccum += deltaMs;
	}

	public final void fire() {
		if (this.upgrading) {
			return;
		}

		int scaledDamage = 0;

		// Get targets and check if any of them has died or is out of range.
		for (int index = 0; index < this.targets.count(); index++) {
			Soldier soldier = (Soldier) this.targets.get(index);

			// Drops dead, out-of-range, finished or released soldiers. index-- re-examines the
			// slot that the removal shifted the next entry into.
			if (soldier == null || soldier.isDead || this.isOutOfRange(soldier)
					|| soldier.inCircle || soldier.isMustPlay
					|| !soldier.isInUse()) {
				this.targets.remove(soldier);
				index--;
				// A revealer hides a stealthy soldier again once it drops out of the list.
				if (towerType == 7) {
					if (soldier != null) {
						if (soldier.stealthy) {
							soldier.hidden = true;
						}
					}
				}
			}
		}

		// Type 7 only reveals the stealthy soldiers it holds and never fires.
		if (towerType == 7) {
			Soldier target = null;
			for (int index = 0; index < this.targets.count(); index++) {
				target = (Soldier) this.targets.get(index);
				if (target.stealthy) {
					target.hidden = false;
				}
			}
			return;
		}
		// If we still have a target, shoot target.
		Soldier target = (Soldier) this.targets.get(0);
		// After pruning, this test fails only when the list is empty. The animation then goes back
		// to the idle row, and passive towers continue to the timer so mines can trigger without a
		// target.
		if (target == null || target.isDead || this.isOutOfRange(target)
				|| target.inCircle || !target.isInUse()) {
			this.fireState = 0;
			this.animRow = this.getFrameRow(this.facing, this.fireState);
			if (towerType != 7) {
				this.animFrame = 0;
			}

			if (!this.passive) {
				return;
			}
		}

		// Shoot targeted bullet type.
		TimeSource.getInstance();
		// Fires once a full interval has passed since the last shot; for example, a last shot at
		// 5000 with an interval of 800 allows the next one from 5800 on.
		if (this.timeAccum + this.fireInterval <= TimeSource.currentTimeMillis()) {

			TimeSource.getInstance();
			this.timeAccum = TimeSource.currentTimeMillis();
			if (this.passive) {
				// range / tileSize turns the pixel range into a radius in tiles.
				game.activateMines(this, this.gridX, this.gridY, this.range
						/ GameView.tileSize);
				return;
			} else {
				for (int index = 0; index < this.targets.count(); index++) {
					target = (Soldier) this.targets.get(index);

					// Each target gets its own missile scaled by its class. For example, damage 40
					// against a class at 150 percent gives 6000 / 100 = 60.
					int percent = this.towerData.damagePercent[target.unitClass];
					scaledDamage = this.damage * percent;
					Missile missile = Missile.acquire(this, target,
							GraphicsUtil.div(scaledDamage, 100));
					game.effectLayer.add(missile);
				}
				this.fireState = 1;
			}
		}
		this.animRow = this.getFrameRow(this.facing, this.fireState);
		this.animFrame++;
		// When the row's frames run out, the frame wraps and the tower returns to idle, so a
		// firing row plays only once per shot.
		if (this.animFrame >= frames[towerType].getFrameCount(this.animRow)) {
			this.animFrame = this.animFrame
					% frames[towerType].getFrameCount(this.animRow);
			this.fireState = 0;
		}
	}

	/**
	 * Hits every other enemy whose top-left corner lies within radius of the main target's corner.
	 * Comparing squared distances avoids a square root, and classes with 0 percent are skipped.
	 */
	public final void splashDamage(Soldier mainTarget, int radius) {
		int radiusSquared = radius * radius;
		Soldier target = null;
		for (int index = 0; index < game.enemyLayer.count(); index++) {
			target = (Soldier) game.enemyLayer.get(index);
			if (target == mainTarget) {
				continue;
			}

			int distanceSquared = (target.bounds.x - mainTarget.bounds.x)
					* (target.bounds.x - mainTarget.bounds.x)
					+ (target.bounds.y - mainTarget.bounds.y)
					* (target.bounds.y - mainTarget.bounds.y);
			if (distanceSquared <= radiusSquared) {
				int percent = this.towerData.damagePercent[target.unitClass];

				if (percent == 0) {
					continue;
				}

				// Integer division truncates, so damage 25 at 50 percent deals 12.
				int splashDamage = this.damage * percent / 100;
				target.onHit(splashDamage, this);
			}
		}
	}

	private boolean isOutOfRange(Soldier target) {
		// Measures between top-left corners. For example, with range 60, dx 30 and dy 50 give 900
		// + 2500 = 3400, which is within 3600, so the target is in range.
		int distanceSquared = (this.bounds.x - target.bounds.x)
				* (this.bounds.x - target.bounds.x)
				+ (this.bounds.y - target.bounds.y)
				* (this.bounds.y - target.bounds.y);

		return distanceSquared > this.range * this.range;
	}

	private void acquireTargets() {
		// Tops up the list with eligible enemies in layer order, up to the current level's
		// maximum. Types 5 and 7 may hold classes they cannot damage, and only types 7 and 4 may
		// hold hidden soldiers.
		int maxTargets = this.towerData.stats[TowerType.MAX_TARGETS][this.level];
		Soldier target = null;
		for (int index = 0; index < game.enemyLayer.count(); index++) {
			target = (Soldier) game.enemyLayer.get(index);

			if (this.isOutOfRange(target)) {
				continue;
			}

			if (this.towerData.damagePercent[target.unitClass] == 0
					&& towerType != 5 && towerType != 7) {
				continue;
			}

			if (target.hidden && (towerType != 7 && towerType != 4)) {
				continue;
			}

			// Soldiers already in the list are not added twice.
			if ((target == null ? -1 : this.targets.items.indexOf(target)) == -1)
				this.targets.add(target);

			if (this.targets.count() >= maxTargets) {
				break;
			}

			// Stops once every enemy is already targeted, since no more could be added.
			if (this.targets.count() >= game.enemyLayer.count()) {
				break;
			}
		}
	}

	public final void updateTargeting() {
		// Prunes invalid targets, then keeps the first target if there is one and otherwise
		// chooses the nearest eligible enemy, before filling the remaining slots through
		// acquireTargets.
		Soldier soldier = null;
		for (int i = 0; i < this.targets.count(); i++) {
			soldier = (Soldier) this.targets.get(i);

			// Removal conditions.
			if (soldier == null || soldier.isDead || this.isOutOfRange(soldier)
					|| soldier.inCircle || soldier.isMustPlay
					|| !soldier.isInUse()) {
				this.targets.remove(soldier);
				i--;
			} else if (soldier.hidden
					&& (this.towerType != 4)) {
				this.targets.remove(soldier);
				i--;
			}
		}

		// Get first soldier that is in-use, in range, alive, and not at the
		// final path pos (removal conditions)
		Soldier closest = (Soldier) this.targets.get(0);

		int maxTargets = this.towerData.stats[TowerType.MAX_TARGETS][this.level];

		// Pruning removes everything this test rejects, so the else branch runs only when the list
		// is empty.
		if (closest != null && !closest.isDead && !closest.inCircle
				&& !this.isOutOfRange(closest)) {
			// Turn towards the target every fourth tick.
			if (game.animTick % 4 == 0) {
				this.aimAt(closest);
			}

			// Return if at max targets or if there are no enemies targeting.
			if (maxTargets <= this.targets.count())
				return;

			if (this.targets.count() >= game.enemyLayer.count())
				return;

			this.acquireTargets();
		} else {
			// Acquire the closest enemy.
			int shortest = 0x15f90;
			closest = null;

			for (int idx = 0; idx < game.enemyLayer.count(); idx++) {
				soldier = (Soldier) game.enemyLayer.get(idx);

				if (this.isOutOfRange(soldier)) {
					continue;
				}

				// Don't shoot a dead guy.
				if (soldier.isDead) {
					continue;
				}

				if ((this.towerType != 7 && soldier.hidden)
						&& (this.towerType != 4)) {
					continue;
				} else if (this.towerData.damagePercent[soldier.unitClass] == 0
						&& towerType != 5 && towerType != 7) {
					continue;
				}

				int distSquared = (soldier.bounds.x - bounds.x)
						* (soldier.bounds.x - bounds.x)
						+ (soldier.bounds.y - bounds.y)
						* (soldier.bounds.y - bounds.y);
				// The strict comparison means that among equally distant enemies, the first in
				// layer order is kept.
				if (shortest > distSquared) {
					closest = soldier;
					shortest = distSquared;
				}
			}

			// Return if no enemies selected.
			if (closest == null) {
				return;
			}

			// Add enemy.
			this.targets.add(closest);
			this.aimAt((Soldier) this.targets.get(0));
			this.acquireTargets();
		}
	}

	/**
	 * Picks one of four facings from the larger axis of the offset, and ties go to the horizontal
	 * facing. For example, a target 10 to the right and 30 above gives dy = 30 > 0, so facing is
	 * 0.
	 */
	private void aimAt(Soldier target) {
		if (this.towerData.facingCount == 1)
			return;
		// Return if no target.
		if (target == null)
			return;

		int dx = this.bounds.x - target.bounds.x;
		int dy = this.bounds.y - target.bounds.y;

		if (Math.abs(dx) < Math.abs(dy)) {
			this.facing = (dy > 0 ? 0 : 2);
		} else {
			this.facing = (dx > 0 ? 3 : 1);
		}
		// Set animation row.
		this.animRow = this.getFrameRow(this.facing, this.fireState);
	}

	/**
	 * Each facing has an idle row and a firing row, so facing 3 while firing gives row 7. Type 7
	 * always uses row 1.
	 */
	private int getFrameRow(int facing, int fireState) {
		if (towerType == 7)
			return 1;
		// types 5 and 6 have no facing rows
		return (towerType == 5 || towerType == 6) ? fireState
				: ((facing << 1) + fireState);
	}

	/**
	 * Called once per tick during an upgrade. When the count reaches the duration for the current
	 * level, it raises the level and rebuilds damage, interval and range from the new level's
	 * table entries.
	 */
	public final void updateUpgrade() {

		if (!this.upgrading)
			return;

		this.upgradeTimer++;

		if (this.upgradeTimer >= upgradeDurations[this.level]) {
			this.upgrading = false;

			// Increase level and recalculate attack
			this.level++;

			this.damage = this.towerData.stats[TowerType.DAMAGE][this.level];
			// This path gives 2 percent per skill level, capped at 8 percent. A skill level of 0
			// gives -1, which becomes a bonus of 0.
			int skillLevel = GameData.getUpgradeLevels()[0] - 1;
			if (skillLevel > 3) {
				skillLevel = 3;
			}

			this.damage = GraphicsUtil.applyBonus(this.damage,
					(skillLevel + 1) << 1);

			int rate = this.towerData.stats[TowerType.FIRE_RATE][this.level];

			// A rate of 0 keeps the previous interval.
			if (rate != 0) {
				this.fireInterval = 100 * this.towerData.stats[TowerType.FIRE_RATE][this.level];
				skillLevel = GameData.getUpgradeLevels()[1] - 1;
				if (skillLevel > 3) {
					skillLevel = 3;
				}

				// Unary minus binds before the shift, so this is -2 * (skillLevel + 1) and
				// shortens the interval.
				this.fireInterval = GraphicsUtil.applyBonus(this.fireInterval,
						-(skillLevel + 1) << 1);
			}

			this.range = this.towerData.stats[TowerType.RANGE][this.level];
			skillLevel = GameData.getUpgradeLevels()[2] - 1;

			if (skillLevel > 3) {
				skillLevel = 3;
			}

			this.range = GraphicsUtil.applyBonus(this.range,
					(skillLevel + 1) << 1);
			// Re-selects whatever tower is under the cursor so the selection reflects the new
			// stats.
			Tower tower = game.towerAt(game.cursorX, game.cursorY);
			game.towerLayer.select(tower);
		}
	}

	public final void startUpgrade() {
		// Upgrade tower.
		this.effectFrame = 0;
		this.upgrading = true;
		this.upgradeTimer = 0;

		int cost = this.towerData.stats[TowerType.COST][this.level + 1];
		game.money -= cost;
		new StringBuffer().append("\u70ae\u5854\u5347\u7ea7 \n \u7b49\u7ea7 ").append(this.level).append(" to ")
				.append(this.level + 1).append("\n \u653b\u51fb ").append(this.towerData.stats[TowerType.DAMAGE][this.level])
				.append(" to ").append(this.towerData.stats[TowerType.DAMAGE][this.level + 1])
				.append("\n \u82b1\u94b1\uff1a").append(cost).toString();
		TimeSource.getInstance();
		this.upgradeStartTime = TimeSource.currentTimeMillis();
	}

	public final void sell() {
		// Refunds half the sum of the costs paid for levels 0 through the current level, rounded
		// down; for example, costs of 100 and 150 refund 125.
		int sellPrice = 0;
		for (int n = 0; n <= level; n++) {
			sellPrice += towerData.stats[TowerType.COST][n];
		}
		game.money += sellPrice / 2;
		game.towerLayer.remove(this);
		new StringBuffer().append("\u5356\u5821\u6210\u529f\uff0c\u5f97\u94b1\uff1a").append(sellPrice / 2).toString();
	}
}
