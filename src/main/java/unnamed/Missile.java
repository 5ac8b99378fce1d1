/*
 * Pooled projectile that a tower fires at a soldier. acquire takes a free missile from the static
 * pool and init sets its start point and speed and loads the shared sprites its tower type needs.
 * Each run call moves it toward the target by a rule chosen by tower type, and on arrival applies
 * damage and any splash. Later paint calls play an impact animation, and when that ends the
 * missile marks itself free for reuse. The sprites and pool are static and shared by every
 * missile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Missile extends Drawable {
    /**
     * Each sprite is loaded on first need by init or loadSprites and then kept for all later
     * missiles; a failed load leaves it null.
     */
    private static SpriteAnimation explosionSprite;
    private static SpriteAnimation fogBombSprite;
    private static SpriteAnimation bloodSprite;
    private static SpriteAnimation sparkSprite;
    private static SpriteAnimation waterSprite;
    private static Image fogImage;
    private static SpriteAnimation missileXSprite;
    private static SpriteAnimation paodanSprite;
    private static SpriteAnimation yuleiSprite;

    private Soldier target;
    private Tower weapon;
    private int speed;
    /**
     * One of eight directions, clockwise from 0 = left: 1 up-left, 2 up, 3 up-right, 4 right, 5
     * down-right, 6 down, 7 down-left. paint uses it as the frame index of the flight sprite.
     */
    private int direction;
    private boolean finished;
    /**
     * Impact animation frame counter, advanced by paint only after the missile has finished.
     */
    private int frame;
    /**
     * Number of run calls so far; maxAge caps the halving flight used by tower types without their
     * own movement.
     */
    private int age;
    private int maxAge;

    /**
     * True while the missile sits in the pool unused; acquire only hands out free missiles.
     */
    public boolean free;
    private int damage;

    private static ObjectPool pool;

    /**
     * Scans for the first free missile. If the pool is empty, or every missile is in use, ten new
     * missiles are added.
     */
    public static Missile acquire(Tower weapon, Soldier target, int damage) {
        Missile m = null;
        int sz = pool.size;
        for (int i = 0; i < sz; i++) {
            m = (Missile) pool.get(i);
            if (m.free) {
                break;
            }
        }

        // no free missile left: grow the pool by ten and take the first new one
        if (m == null || !m.free) {
            for (int i = 0; i < 10; i++) {
                pool.add(new Missile());
            }
            // Index sz is the first of the ten just added, because the old size was read before
            // they were appended.
            m = (Missile) pool.get(sz);
        }
        m.init(weapon, target, damage);
        return m;
    }

    /**
     * Returns every pooled missile to the free state at once, including ones still in flight.
     */
    public static void releaseAll() {
        int sz = pool.size;
        Missile m = null;
        for (int i = 0; i < sz; i++) {
            m = (Missile) pool.get(i);
            m.reset();
        }
    }

    /**
     * Resetting frame and age lets the next init or animation start from zero. target and weapon
     * are left as they are.
     */
    private void reset() {
        this.free = true;
        this.finished = false;
        this.frame = 0;
        this.age = 0;
    }

    /**
     * Private, so missiles only come from the pool.
     */
    private Missile() {
        speed = 3;
        maxAge = 2;
        this.free = true;
        this.target = null;
        this.weapon = null;
        this.damage = 0;
    }

    /**
     * weapon and target must be non-null: the start position is read from the weapon, and for
     * types 0 and 2 the target's unitClass is read here.
     */
    private void init(Tower weapon, Soldier target, int damage) {
        this.free = false;
        this.finished = false;
        this.frame = 0;
        this.age = 0;

        this.target = target;
        this.weapon = weapon;
        this.damage = damage;

        this.setX(this.weapon.bounds.x);
        this.setY(this.weapon.bounds.y);
        // Types 3 and 5 match no case, so they keep the speed left over from the missile's
        // previous use, or 3 for a new one.
        switch (weapon.towerType) {
        case 1:
        case 6:
            this.speed = 6;
            break;
        case 0:
        case 2:
            this.speed = 10;
            break;
        case 8:
            this.speed = 5;
            break;
        case 4:
            this.speed = 8;
            break;
        }

        // Loads the flight sprite through loadSprites, then the impact sprite that paint will use
        // for this type.
        int towerType = weapon.towerType;
        switch (towerType) {
        case 0:
        case 2:
            loadSprites(towerType);
            // For types 0 and 2, unitClass 0 targets get the blood impact; all others get the
            // spark impact.
            if (this.target.unitClass == 0) {
                if (bloodSprite == null) {
                    try {
                        bloodSprite = new SpriteAnimation("/missile", "blood",
                                true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (sparkSprite == null) {
                try {
                    sparkSprite = new SpriteAnimation("/missile", "spark", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 1:
        case 3:
        case 6:
            loadSprites(towerType);
            if (explosionSprite == null) {
                try {
                    explosionSprite = new SpriteAnimation("/missile", "baozha",
                            true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 4:
        case 5:
            loadSprites(towerType);
            if (waterSprite == null) {
                try {
                    waterSprite = new SpriteAnimation("/missile", "water", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 8:
            loadSprites(towerType);
            if (fogBombSprite == null) {
                try {
                    fogBombSprite = new SpriteAnimation("/missile", "fogbomb", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Only types 1, 2, 4 and 8 have flight graphics. The fog image is passed back into loadImage
     * on every call, while the three sprites are created only while still null. Errors are printed
     * and leave the field unchanged.
     */
    private static void loadSprites(int towerType) {
        try {
            if (towerType == 8) {
                fogImage = AppManager.loadImage(fogImage,
                        "/missile/fog.png");
            } else if (towerType == 2 && missileXSprite == null) {
                missileXSprite = new SpriteAnimation("/missile", "missilex", true);
            } else if (towerType == 1 && paodanSprite == null) {
                paodanSprite = new SpriteAnimation("/missile", "paodan", true);
            } else if (towerType == 4 && yuleiSprite == null) {
                yuleiSprite = new SpriteAnimation("/missile", "yulei", true);
            }
        } catch (Exception er) {
            er.printStackTrace();
            return;
        }
    }

    /**
     * Two phases. Once finished, it plays the impact animation at the target. Before that, it
     * draws the flight graphic, but only after the first run call has made age nonzero.
     */
    public final void paint(Graphics g) {
        SpriteAnimation sprite = null;
        if (this.finished) {
            int x;
            int y;
            // The impact point sits 5 pixels below the target's origin for unitClass 0, on it for
            // unitClass 2, and 10 below for every other class.
            if (this.target.unitClass == 0) {
                x = this.target.bounds.x;
                y = this.target.bounds.y + 5;
            } else if (this.target.unitClass == 2) {
                x = this.target.bounds.x;
                y = this.target.bounds.y;
            } else {
                x = this.target.bounds.x;
                y = this.target.bounds.y + 10;
            }
            switch (this.weapon.towerType) {
            case 0:
            case 2:
                if (this.target.unitClass == 0) {
                    bloodSprite.paint(g, 0,
                            this.frame % bloodSprite.getFrameCount(0), x, y);
                    this.frame++;
                    // frame divided by the frame count first exceeds 0 when frame reaches the
                    // count. With a 4-frame sprite, frames 0 to 3 are drawn and the fourth call
                    // frees the missile.
                    if (this.frame / bloodSprite.getFrameCount(0) > 0) {
                        this.reset();
                    }
                } else {
                    sparkSprite.paint(g, 0,
                            this.frame % sparkSprite.getFrameCount(0), x, y);
                    this.frame++;
                    if (this.frame / sparkSprite.getFrameCount(0) > 0) {
                        this.reset();
                    }
                }
                break;
            case 1:
            case 3:
            case 6:
                explosionSprite.paint(g, 0,
                        this.frame % explosionSprite.getFrameCount(0), x, y);
                this.frame++;
                if (this.frame / explosionSprite.getFrameCount(0) > 0) {
                    this.reset();
                }
                break;
            case 4:
            case 5:
                waterSprite.paint(g, 0, this.frame % waterSprite.getFrameCount(0), x,
                        y);
                this.frame++;
                if (this.frame / waterSprite.getFrameCount(0) > 0) {
                    this.reset();
                }
                break;
            case 8:
                fogBombSprite.paint(g, 0,
                        this.frame % fogBombSprite.getFrameCount(0), x, y);
                this.frame++;
                if (this.frame / fogBombSprite.getFrameCount(0) > 0) {
                    this.reset();
                }
                break;
            }
        } else if (this.age != 0) {
            switch (this.weapon.towerType) {
            case 1:
                sprite = paodanSprite;
                break;
            case 2:
                sprite = missileXSprite;
                break;
            case 4:
                sprite = yuleiSprite;
                break;
            case 8:
                if (this.age == 0) {
                    GraphicsUtil.drawRegion(g, this.bounds.x,
                            this.bounds.y - this.weapon.bounds.height, fogImage,
                            0, 0, 10, 9, 0);
                } else if (this.age == 1) {
                    GraphicsUtil.drawRegion(g, fogImage, 0, 0, 10, 9, Sprite.TRANS_MIRROR,
                            this.bounds.x,
                            this.bounds.y - this.weapon.bounds.height);
                }
                return;
            default:
                return;
            }
            sprite.paintFrame(g, this.direction, 0, this.bounds.x, this.bounds.y);
        }
    }

    /**
     * Advances the flight by one step. It does nothing once finished, so only paint's impact
     * animation can free a finished missile.
     */
    public final void run() {
        if (!this.finished) {
            int diagSpeed;
            switch (this.weapon.towerType) {
            // Types 5 and 6 reach the target on their first run call.
            case 5:
            case 6:
                this.finished = true;
                break;
            // Moves at full speed along the longer axis and at a proportional step along the
            // shorter one, so the path heads at the target.
            case 8:
                int distanceX = Math.abs(this.target.getX() - this.getX());
                int distanceY = Math.abs(this.target.getY() - this.getY());
                boolean mostlyHorizontal = distanceX > distanceY;
                // step along the shorter axis, scaled so the path heads straight at the target
                int step = 0;
                // With speed 5, dx 40 and dy 10, the path is mostly horizontal and step = 5*10/40
                // = 1, so the missile moves 5 in x and 1 in y. Integer division rounds small
                // ratios down to 0.
                if (mostlyHorizontal) {
                    if (this.target.getX() != this.getX()) {
                        step = this.speed * Math.abs(this.target.getY() - this.getY())
                                / Math.abs(this.target.getX() - this.getX());
                    }
                } else if (this.target.getY() != this.getY()) {
                    step = this.speed * Math.abs(this.target.getX() - this.getX())
                            / Math.abs(this.target.getY() - this.getY());
                }

                // Screen y grows downward, so a target with larger y lies below. When the target
                // is on the same point, direction 2 is chosen.
                if (this.target.getX() > this.getX()) {
                    if (this.target.getY() > this.getY()) {
                        this.direction = 5;
                    } else if (this.target.getY() < this.getY()) {
                        this.direction = 3;
                    } else {
                        this.direction = 4;
                    }
                } else if (this.target.getX() < this.getX()) {
                    if (this.target.getY() > this.getY()) {
                        this.direction = 7;
                    } else if (this.target.getY() < this.getY()) {
                        this.direction = 1;
                    } else {
                        this.direction = 0;
                    }
                } else if (this.target.getY() > this.getY()) {
                    this.direction = 6;
                } else {
                    this.direction = 2;
                }

                // Each move is clamped to the target's coordinate, so the missile never overshoots
                // on either axis.
                switch (this.direction) {
                case 0:
                    this.setX(this.getX() - this.speed);
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    break;
                case 1:
                    this.setX(this.getX() - (mostlyHorizontal ? this.speed : step));
                    this.setY(this.getY() - (mostlyHorizontal ? step : this.speed));
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 2:
                    this.setY(this.getY() - this.speed);
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 3:
                    this.setX(this.getX() + (mostlyHorizontal ? this.speed : step));
                    this.setY(this.getY() - (mostlyHorizontal ? step : this.speed));
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 4:
                    this.setX(this.getX() + this.speed);
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    break;
                case 5:
                    this.setX(this.getX() + (mostlyHorizontal ? this.speed : step));
                    this.setY(this.getY() + (mostlyHorizontal ? step : this.speed));
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 6:
                    this.setY(this.getY() + this.speed);
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 7:
                    this.setX(this.getX() - (mostlyHorizontal ? this.speed : step));
                    this.setY(this.getY() + (mostlyHorizontal ? step : this.speed));
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                }
                break;
            // Types 2 and 4 use fixed axis steps rather than a proportional path.
            case 2:
            case 4:
                // pick one of eight directions towards the target
                if (this.target.getX() > this.getX()) {
                    if (this.target.getY() > this.getY()) {
                        this.direction = 5;
                    } else if (this.target.getY() < this.getY()) {
                        this.direction = 3;
                    } else {
                        this.direction = 4;
                    }
                } else if (this.target.getX() < this.getX()) {
                    if (this.target.getY() > this.getY()) {
                        this.direction = 7;
                    } else if (this.target.getY() < this.getY()) {
                        this.direction = 1;
                    } else {
                        this.direction = 0;
                    }
                } else if (this.target.getY() > this.getY()) {
                    this.direction = 6;
                } else {
                    this.direction = 2;
                }

                switch (this.direction) {
                case 0:
                    this.setX(this.getX() - this.speed);
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    break;
                case 1:
                    // Diagonal moves step 1.5 times speed on each axis; speed 10 gives 15, and
                    // integer math rounds down, so 5 gives 7.
                    diagSpeed = this.speed * 3 / 2;
                    this.setX(this.getX() - diagSpeed);
                    this.setY(this.getY() - diagSpeed);
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 2:
                    this.setY(this.getY() - this.speed);
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 3:
                    diagSpeed = this.speed * 3 / 2;
                    this.setX(this.getX() + diagSpeed);
                    this.setY(this.getY() - diagSpeed);
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() < this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 4:
                    this.setX(this.getX() + this.speed);
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    break;
                case 5:
                    diagSpeed = this.speed * 3 / 2;
                    this.setX(this.getX() + diagSpeed);
                    this.setY(this.getY() + diagSpeed);
                    if (this.getX() > this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 6:
                    this.setY(this.getY() + this.speed);
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                case 7:
                    diagSpeed = this.speed * 3 / 2;
                    this.setX(this.getX() - diagSpeed);
                    this.setY(this.getY() + diagSpeed);
                    if (this.getX() < this.target.getX()) {
                        this.setX(this.target.getX());
                    }
                    if (this.getY() > this.target.getY()) {
                        this.setY(this.target.getY());
                    }
                    break;
                }
                break;
            default:
                // halve the distance to the target each step
                switch (this.age) {
                case 0:
                    this.setX(this.target.getX() + this.getX() >> 1);
                    this.setY(this.target.getY() + this.getY() >> 1);
                    break;
                case 1:
                    this.setX(this.target.getX() + this.getX() >> 1);
                    this.setY(this.target.getY() + this.getY() >> 1);
                    break;
                }
                // With maxAge 2, the first two run calls each halve the gap, using (target +
                // current) >> 1. The third call, at age 2, does not move but marks the missile
                // finished. A gap of 40 shrinks to 20, then 10.
                if (this.age >= this.maxAge) {
                    this.finished = true;
                }
                break;
            }
            this.age++;
            // Any type also finishes when it is closer than speed on both axes. This catches paths
            // whose step rounds to 0 on one axis.
            if (!this.finished && Math.abs(this.target.getX() - this.getX()) < this.speed
                    && Math.abs(this.target.getY() - this.getY()) < this.speed) {
                this.finished = true;
            }
            // After more than 100 steps the missile returns to the pool. reset clears finished, so
            // no damage is dealt on such a step.
            if (this.age > 100) {
                this.reset();
            }
            // Damage is applied here, once, on the step that finishes the missile. The impact
            // animation in paint is only visual.
            if (this.finished) {
                this.target.onHit(this.damage, this.weapon);
                if (this.weapon.towerData.splashRadius > 0) {
                    this.weapon.splashDamage(this.target,
                            this.weapon.towerData.splashRadius);
                }
            }
        }
    }

    static {
        // Fills the pool with 20 free missiles when the class loads, so early acquire calls need
        // not grow it.
        pool = new ObjectPool(20, 10);
        for (int i = 0; i < 20; i++) {
            pool.add(new Missile());
        }
    }
}
