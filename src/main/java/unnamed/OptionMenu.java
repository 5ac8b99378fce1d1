/*
 * Runs the options screen as four pages chosen by page: a five-item main menu, help and about
 * pages whose wrapped text scrolls upward, and an option page that resets saved data after a
 * confirmation. onKey and render both branch on page, so a key changes what the next render draws.
 * The popup dialog takes every key while visible and is painted over whichever page render drew.
 * loadResources must run before render, and init builds the shared help and about lines only once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class OptionMenu extends Screen implements Listener {
	/**
	 * optionIndex starts at 1, so -5 on the option page asks for the reset confirmation rather
	 * than toggling sound.
	 */
	public OptionMenu(GameData gameData) {
        super(gameData);
        optionIndex = 1;
    }
	private Image menuItemBack = null;
    private Image word2Image = null;
    private Image word1Image = null;
    private Image wordBack2Image = null;
    private Image wordBack1Image = null;
    private Image menuWordImage = null;
	private Image titleImage = null;
	/**
	 * Highlighted main-menu row, 0 to 4; onKey wraps it and render overdraws that row.
	 */
	private int selectedItem;
	private final static int PAGE_MAIN = 0;
	private final static int PAGE_HELP = 1;
	private final static int PAGE_ABOUT = 2;
	private final static int PAGE_OPTION = 3;
	/**
	 * Static, so the wrapped lines are built once and shared by every instance; init fills them
	 * only while null.
	 */
	private static String[] helpText = null;
	private static String[] aboutText = null;
	/**
	 * Scroll origin for help and about text: x 10, and a y that starts two lines above the screen
	 * bottom and moves up as render runs.
	 */
	private int[] scrollPosition = new int[] { 10,
        DeviceScreen.HEIGHT - (Fonts.lineHeight << 1) };
    private int page = 0;
	private Image backgroundImage;
	public final int getLoadSteps() {
	    return 5;
	}
	
	public final void init() {
		// Wrapped to 136 px with Fonts.font; init may run many times, but the wrapping happens
		// once.
		if (helpText == null) {
	        helpText = GraphicsUtil
	            .wrapText(
	                  "本次战役中，你将跟随二战美军老兵的回忆，再次亲临那个硝烟冲天的燃烧之海。"
	                + "此战，日本海军的疯狂袭击是否还能得逞，正义之师能否终结太平洋连天烽火，"
	                + "浇灭日军嚣张气焰，全在你的运筹帷幄之中，决战方寸之间！"
	                + "$1、技巧提示："
	                + "$【1】占据拐角和道路交叉点等战略要地。"
	                + "$【2】观察敌军出兵点和移动线路。"
	                + "$【3】不要轻视防御塔的升级。"
	                + "$【4】不要忽视战术的使用和作战室的升级。"
	                + "$ $2、操作说明："
	                + "$【方向键】移动光标/选项。"
	                + "$【左软键】对应当前界面左侧功能。"
	                + "$【右软键】对应当前界面右侧功能。"
	                + "$【确定键】确定/建造/升级"
	                + "$【*键】游戏界面中，下方功能条战术选单向左切换。"
	                + "$【#键】游戏界面中，下方功能条战术选单向右切换。"
	                + "$【0键】使用当前战术。注：战术有冷却时间。"
	                + "$【2/4/6/8键】同方向键，移动光标/选项。",
	            	Fonts.font, 136);
	    }
		if (aboutText == null) {
	        aboutText = GraphicsUtil
	            .wrapText("游戏名称：军魂3燃烧的群岛"
	                + "$公司名称：示例游戏工作室"
	                + "$公司网址：www.studio.example"
	                + "$客服电话：00000000000,00000000001,4000000000"
	                + "$客服E-mail：service@studio.example"
	                + "$版本号:1.0.0", Fonts.font, 136);
	    }
	}
	/**
	 * Only the second label is drawn on the option page.
	 */
	private String[] optionLabels = new String[] { "声音", "初始化", };
    /**
     * True while the option page asks to confirm the reset; it changes both the keys accepted and
     * what render draws.
     */
    private boolean confirmingInit = false;
	public final void loadResources() {
		try {
	    	// 主菜单
			menuItemBack = GraphicsUtil.loadImage( "/main/menuItemBack.png" );
			
			// 主菜单背景
	    	if(TitleScreen.backgroundImage==null){
	    		// The shared title background is loaded only when absent; unloadResources clears
	    		// it, so each load of this screen fetches it again.
	    		TitleScreen.backgroundImage = GraphicsUtil.loadImage("/main/mainbg.png");
	    	}
			
            word1Image = GraphicsUtil.loadImage( "/main/word1.png" );
            word2Image = GraphicsUtil.loadImage( "/main/word2.png" );
            wordBack1Image = GraphicsUtil.loadImage( "/main/wordback1.png" );
            titleImage = GraphicsUtil.loadImage("/titleword.png");
            menuWordImage = AppManager.loadImage(menuWordImage,"/menu_word.png");
            wordBack2Image = GraphicsUtil.loadImage( "/main/wordback2.png" );
            backgroundImage = GraphicsUtil.loadImage( "/p2.png" );
            
            // firstRun is static, so only the first load of any instance takes this branch.
            if( firstRun ) {
            	firstRun = false;
            } else {
                SoundSwitch.getInstance();
                if (SoundSwitch.getInstance().enabled) {
                    SoundSwitch.getInstance();
                }
            }
         
        } catch (Exception e) {
        	// A failed load is printed and the images after it stay null.
        	e.printStackTrace();
        }
		
		
	}
	private static boolean firstRun = true;

    public final void unloadResources() {
    	menuItemBack = null;
    	
    	TitleScreen.backgroundImage = null;
    	
    	word2Image = null;
    	word1Image = null;
    	wordBack2Image = null;
    	wordBack1Image = null;
    	backgroundImage = null;

    	// 标题, 返回, 选中
        titleImage = null;
        menuWordImage = null;
	}

	public final void update() {
	    
	}
	
	public final void onKey(int keyCode) {
		if (dialog.isVisible()) {
	        dialog.keyPressed(keyCode);
	        return;
	    }
	    switch (page) {
	        case PAGE_MAIN:
	            switch (keyCode) {
	                // Down (-2 or 8) and up (-1 or 2) wrap over five rows: down from 4 gives 0, up
	                // from 0 gives 4.
	                case -2:
	                case Canvas.KEY_NUM8:
	                    selectedItem++;
	                    if (selectedItem >= 5) {
	                        selectedItem = 0;
	                    }
	                    break;
	                case -1:
	                case Canvas.KEY_NUM2:
	                    selectedItem--;
	                    if (selectedItem < 0) {
	                        selectedItem = 4;
	                    }
	                    break;
	                case -5:
	                case Canvas.KEY_NUM5:
	                    // Select acts on the row: 0 changes screen to 9, 1 opens options, 2 and 3
	                    // open help or about, 4 asks AppManager to exit.
	                    switch (selectedItem) {
	                        case 0:
	                            sceneManager.changeScreen(1, 9, 0);
	                            
	                            SoundSwitch.getInstance();
	        					if (SoundSwitch.getInstance().enabled) {
	        						SoundSwitch.getInstance();
	        					}
	        					
	                            break;
	                        case 1:
	                            // Clears any confirmation left from an earlier visit so the option
	                            // page opens on its normal view.
	                            confirmingInit = false;
	                            page = PAGE_OPTION;
	                            break;
	                        case 2:
	                            // The scroll y is reset first so the text restarts near the bottom
	                            // instead of where it stopped last time.
	                            scrollPosition[1] = DeviceScreen.HEIGHT - (Fonts.lineHeight << 1);
	                            page = PAGE_HELP;
	                            break;
	                        case 3:
	                        	scrollPosition[1] = DeviceScreen.HEIGHT - (Fonts.lineHeight << 1);
	                        	page = PAGE_ABOUT;
	                            break;
	                        case 4:
	                            AppManager.getInstance().exit();
	                            break;
	                        default:
	                            break;
	                    }
	                    break;
	            }
	            break;
	        case PAGE_HELP:
	        	switch (keyCode) {
	            // Only -7 is handled; other keys are ignored here.
	            case -7:
	                page = PAGE_MAIN;
	                break;
				}
	        	break;
	        case PAGE_ABOUT:
	        	switch (keyCode) {
	            case -7:
	                page = PAGE_MAIN;
	                break;
				}
	        	break;
	        case PAGE_OPTION:
	            // While confirming, only -6 (reset) and -7 (cancel) act, and the break keeps them
	            // from reaching the normal option keys below.
	            if (confirmingInit) {
	                switch (keyCode) {
	                    case -6:
	                        confirmingInit = false;
	                        // The data is reset first; then the dialog reports success with this
	                        // menu as listener.
	                        GameData.reset();
	                        dialog.showText("初始化成功。", 4, this);
	                        break;
	                    case -7:
	                        confirmingInit = false;
	                        break;
	                }
	                break;
	            }
	            switch (keyCode) {
	                // -5 acts on optionIndex: 0 flips the sound switch, 1 starts the reset
	                // confirmation.
	                case -5:
	                	switch (optionIndex) {
	                		case 0:
	                			if (SoundSwitch.getInstance().enabled) {
	                                SoundSwitch.getInstance().disable();
	                            } else {
	                                SoundSwitch.getInstance().enable();
	                            }
	                            break;
	                		case 1:
	                			confirmingInit = true;
	                            break;
	                	}
	                    break;
	                case -7:
	                    page = PAGE_MAIN;
	                    break;
	                case -2:
	                    optionIndex = 1 - optionIndex;
	                	optionIndex = 1;
	                    break;
	                case -1:
	                    optionIndex = 1 - optionIndex;
	                	optionIndex = 1;
	                    break;
	            }
	            break;
	    }
	}
	
	    /**
	     * Clears to 0x1F3424, then draws the frame image at the top and bottom edges, each with a
	     * mirrored copy to its right at x w.
	     */
	    private void drawBackground( Graphics g ) {
	    	Image img = backgroundImage;
	        int h = img.getHeight();
	        int w= img.getWidth();
	        int y0,x0=0;
	        y0=0;
	        DeviceScreen.clearScreen(g, 0x1F3424);
	        // top
	        g.drawImage(img, x0, y0, Graphics.TOP | Graphics.LEFT);
	        // mirrored copy
	        GraphicsUtil.drawRegion(g, img, 0, 0, w, h, Sprite.TRANS_MIRROR, w, y0, Graphics.TOP | Graphics.LEFT);
	        
	        y0= DeviceScreen.HEIGHT - h;
	        // bottom
	        g.drawImage(img, x0, y0, Graphics.TOP | Graphics.LEFT);
	        // mirrored copy
	        GraphicsUtil.drawRegion(g, img, 0, 0, w, h, Sprite.TRANS_MIRROR, w, y0, Graphics.TOP | Graphics.LEFT);
	    }
    	private void drawScrollText(Graphics g, String[] texts) {
    		// The back label is drawn before the empty check, so it shows even with no text.
    		drawBackground( g );
    		
    		  // draw back menu
            GraphicsUtil.drawRegion(g, 173, 203, 
    	        		menuWordImage, 0, 30, 30, 15, Graphics.BOTTOM|Graphics.RIGHT);

	        if (texts == null || texts.length == 0) {
	            return;
	        }
	        // The clip limits lines to the band from y 32 to 32 px above the bottom, so text
	        // appears and vanishes at its edges.
	        g.setClip(0, 32, DeviceScreen.WIDTH, DeviceScreen.HEIGHT - 64);
	        g.setColor(0xD9DC9A);
	        g.setFont(Fonts.font);
	        for (int i = 0; i < texts.length; i++) {
	            g.drawString(texts[i], scrollPosition[0], scrollPosition[1]
	                + i * Fonts.lineHeight, 0);
	        }
	        
	        // The full clip is restored so the title and dialog drawn afterwards are not cut off.
	        g.setClip(0, 0, DeviceScreen.WIDTH, DeviceScreen.HEIGHT);
	        // text scrolling up
	        scrollPosition[1] -= 2;
	        // Each call also moves the text up 2 px; once the last line's top passes above y 30,
	        // the text restarts near the bottom, so with 20 lines of 14 px that happens when y
	        // drops below -250.
	        if (scrollPosition[1] + texts.length * Fonts.lineHeight < 30) {
	            scrollPosition[1] = DeviceScreen.HEIGHT - (Fonts.lineHeight << 1);
	        }
    	}
	private PopupDialog dialog = new PopupDialog();

	public final void render(Graphics g) {

	    switch(page) {
	    case PAGE_HELP:
	    	drawScrollText(g, helpText);
	    	
	    	g.setColor(0xFAF890);
	    	// Each page's title is a 15 px strip of titleImage chosen by source y: 76 for help, 91
	    	// for about, 61 for options.
	    	GraphicsUtil.drawRegion(g, DeviceScreen.WIDTH>>1,4, titleImage, 0, 76, 28, 15, Graphics.TOP | Graphics.HCENTER);
	    	break;
	    case PAGE_ABOUT:
	    	drawScrollText(g, aboutText);
	    	
	    	g.setColor(0xFAF890);
	    	GraphicsUtil.drawRegion(g, DeviceScreen.WIDTH>>1,4, titleImage, 0, 91, 29, 15, Graphics.TOP | Graphics.HCENTER);
	    	break;
	    case PAGE_MAIN:
	        int lineOffset, wordWidth, wordHeight;
	        int i;
	        
	        g.drawImage( TitleScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	        
	        g.drawImage( menuItemBack, 52, 64, Graphics.TOP | Graphics.LEFT );
	        
	        g.setColor(0x333333);
	        		
	        g.fillRect( 58, 69, 58, 102 );

	        // Rows are spaced by the row background's height plus 3 px; each word sheet holds five
	        // stacked frames, one per row.
	        lineOffset = wordBack2Image.getHeight() + 3;
	        int backWidth = wordBack2Image.getWidth();
	        wordWidth = word1Image.getWidth();
	        wordHeight = word1Image.getHeight() / 5;
	        
	        // x centres a word in its row background, and y centres it in the row spacing less 1;
	        // a 20 px background and a 15 px word give spacing 23 and y (8 >> 1) - 1 = 3.
	        int x = ( backWidth - wordWidth ) >> 1;
	        
	        int y = ( ( lineOffset - wordHeight ) >> 1 ) - 1;
	        // All rows first get word2Image frames, cut using the size taken from word1Image; the
	        // selected row is then overdrawn with wordBack1Image and its word1Image frame.
	        for (i = 0; i < 5; i++) {
	        	g.drawImage( wordBack2Image, 58, 71 + ( lineOffset * i ), Graphics.TOP | Graphics.LEFT );
	        	
	        	GraphicsUtil.drawRegion( g, word2Image, 0, i * wordHeight, wordWidth, wordHeight, Sprite.TRANS_NONE,
	        			x + 58, 71 + ( lineOffset * i ) + y, 
	                    Graphics.TOP | Graphics.LEFT);
	            
	        }
	        
	        g.drawImage( wordBack1Image, 58, 71 + ( lineOffset * selectedItem ), Graphics.TOP | Graphics.LEFT );
	        
	        GraphicsUtil.drawRegion( g, word1Image, 0, selectedItem * wordHeight, wordWidth, wordHeight, Sprite.TRANS_NONE, x + 58, 71 + ( lineOffset * selectedItem ) + y, 
                    Graphics.TOP | Graphics.LEFT);
	        
	        break;
	    case PAGE_OPTION:
	    	drawBackground( g );
            g.setFont(Fonts.font);
            // While confirming, the prompt and two 15 px labels cut from menuWordImage at x 0 and
            // 15 replace the normal view.
            if (confirmingInit) {
                g.setColor(0xFAF890);
                g.setFont(Fonts.font);
                
                g.drawString("是否初始化?", DeviceScreen.WIDTH>>1, DeviceScreen.HEIGHT>>1, Graphics.TOP | Graphics.HCENTER);
                
                // 确定
        		GraphicsUtil.drawRegion(g, 3, 203, 
	                    menuWordImage, 0, 75, 15, 15, Graphics.BOTTOM|Graphics.LEFT);
            	
            	// 返回
            	GraphicsUtil.drawRegion(g, 173, 203, 
	                    menuWordImage, 15, 75, 15, 15, Graphics.BOTTOM|Graphics.RIGHT);
            		
            } else {
            	
            	GraphicsUtil.drawRegion(g, 173, 203, 
        	        		menuWordImage, 0, 30, 30, 15, Graphics.BOTTOM|Graphics.RIGHT);
            	g.setClip(0, 0, 176, 208);
            	g.setColor(0xFAF890);
            	// The label sits just above the screen centre, while the confirmation prompt is
            	// drawn just below it.
            	g.drawString(optionLabels[1], DeviceScreen.WIDTH>>1, DeviceScreen.HEIGHT>>1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            
            g.setColor(0xFAF890);
            GraphicsUtil.drawRegion(g, DeviceScreen.WIDTH>>1,4, titleImage, 0, 61, 29, 15, Graphics.TOP | Graphics.HCENTER);
            break;
	    }
	    // Painted last so an open dialog covers the page.
	    if (dialog.isVisible()) {
	        dialog.paint(g);
	    }
	}

	private int optionIndex;
	public final void setState(int index) {
	    
	}

	public final void onChange(int ownerId, int button) {
	   
	    
	}

}
