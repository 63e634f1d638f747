/*
 * Draws sprite-strip frames, boxed numbers, filled circles and a pulsing cursor through one static
 * Graphics, and turns world coordinates into screen coordinates with a camera. addImage loads a
 * strip, splits its width into equal frames and returns a slot index that the sprite methods later
 * take. updateCamera sets orgx/orgy, the world point at the screen's top-left, which the drawing,
 * conversion and visibility methods subtract, so call it before drawing a frame. setGraphics must
 * run before anything draws. atan2Fixed keeps its work values in static fields, so calls must not
 * overlap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCanvas {
	/**
	 * Shared by every instance and null until setGraphics is called.
	 */
	public static Graphics g;
	/**
	 * One row per image slot, matching imgs index for index.
	 */
	public int[][] frameInfo;
	public int cam_x;
	public int cam_y;
	/**
	 * World x at the screen's left edge, shake included.
	 */
	public int orgx;
	public int orgy;
	public Image[] imgs;
	public int scx;
	public int scy;
	/**
	 * Count of loaded slots, which is also the next free index.
	 */
	public int imgc;
	public int shock;
	public int shakex;
	public int shakey;
	public static int pulseStep=1;
	// work variables of the fixed-point arctangent
	public static long x,y,z,term,k,idx,sign,t,power,p;

	public SpriteCanvas() {
	   super();
	   this.imgs = new Image[26];
	   this.cam_x = 0;
	   this.cam_y = 0;
	   this.orgx = 0;
	   this.orgy = 0;
	   this.frameInfo = new int[26][7];
	   this.imgc = 0;
	   this.shock = 0;
	   this.shakex = 0;
	   this.shakey = 0;
	}
	
	public final int addImage(String img_name,int frames){
		return this.addImage(img_name, frames, 0);		
	}
	public final int addImage(String img_name,int frames,int frKind){
		// Once 26 images are loaded, nothing is loaded and -1 is returned.
		if(this.imgc<26){
        	try {
        		imgs[this.imgc] = Image.createImage("/"+img_name);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        	// frameInfo layout per image: [0] frame width, [1] height, [2] frame index, [3] x offset of
        	// that frame in the strip, [5] frame count, [6] frame kind. frames must be nonzero.
        	frameInfo[this.imgc][0] = imgs[this.imgc].getWidth()/frames;
			frameInfo[this.imgc][1] = imgs[this.imgc].getHeight();
			frameInfo[this.imgc][5]=frames;
			frameInfo[this.imgc][2]=0;
			frameInfo[this.imgc][6]=frKind;			
			// The slot just filled is returned, so the first call gives 0.
			imgc++;
			return(this.imgc-1);
		}else{
			return -1;
		}
		
	}
	/**
	 * Example: frame 3 of a strip with 24-pixel frames gives an x offset of 72.
	 */
	private void setFrameOffset(int ic,int img_off){
    	frameInfo[ic][2] = img_off;
        frameInfo[ic][3] = img_off * frameInfo[ic][0];
	}
	public final void drawNumberAt(int n,int cdrawx,int cdrawy,int color){
		this.scx=cdrawx-this.orgx;
		this.scy=cdrawy-this.orgy;
		drawNumber(n,this.scx,this.scy,color);
	}
	public final int getScreenX(int x){
		return x-this.orgx;		
	}
	public final int getScreenY(int y){
		return y-this.orgy;		
	}
	/**
	 * With st>0 and 8 frames, img_off 1 becomes frame 5. The frame is centred on cdrawx, and its
	 * bottom edge sits 3 pixels below cdrawy.
	 */
	public final void drawSprite(int ic,int cdrawx,int cdrawy,int img_off,int st){
		if(st>0){// use the second half of the frames
			setFrameOffset(ic,img_off+(this.frameInfo[ic][5]>>1));
		}else{
			setFrameOffset(ic,img_off);
		}
		this.scx=cdrawx-this.orgx-(this.frameInfo[ic][0]>>1);
		this.scy=cdrawy-this.orgy-this.frameInfo[ic][1]+3;
		
        try{
        	// The whole strip is drawn shifted left by the frame offset, and the clip box lets
        	// only the chosen frame show.
        	g.setClip(this.scx,this.scy,this.frameInfo[ic][0],this.frameInfo[ic][1]);
        	g.drawImage(imgs[ic], this.scx-this.frameInfo[ic][3], this.scy, Graphics.TOP|Graphics.LEFT);   
        	//カリッピングを標準に戻す
    		g.setClip(0,0,176,220);	
        }catch (Exception e) {
        	e.printStackTrace();
        }
	}
	/**
	 * r is the diameter, so r=10 fills a 10x10 box starting 5 pixels left and above the centre.
	 */
	public final void fillCircle(int cxpos,int cypos,int r,int cl){
		this.scx=cxpos-this.orgx;
		this.scy=cypos-this.orgy;
		g.setColor(cl);
		g.fillArc(this.scx-(r>>1), this.scy-(r>>1), r, r, 0, 360);
	}

	/**
	 * The g and st arguments are ignored: it draws with the static g, without the second-half
	 * frame choice, and takes screen coordinates with no origin subtracted.
	 */
	public final void paintSprite(Graphics g, int ic,int cdrawx,int cdrawy,int img_off,int st){
		drawSpriteRaw(ic,cdrawx,cdrawy,img_off);	
	}	
	private void drawSpriteRaw(int ic,int cdrawx,int cdrawy,int img_off){
		try{
			setFrameOffset(ic,img_off);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.scx=cdrawx-(frameInfo[ic][0]>>1);
        this.scy=cdrawy-this.frameInfo[ic][1]+3;
        g.setClip(this.scx,this.scy,this.frameInfo[ic][0],this.frameInfo[ic][1]);
        g.drawImage(imgs[ic], this.scx-this.frameInfo[ic][3], this.scy, Graphics.TOP|Graphics.LEFT);
        //カリッピングを標準に戻す
		g.setClip(0,0,176,220);
	}
	public static void setGraphics(Graphics g0){
		g=g0; 
	}
	/**
	 * nx,ny is the screen centre, clamped to x in -128..1152 and y in -128..640; nx=2000 becomes
	 * 1152.
	 */
	public final void updateCamera(int nx,int ny){
	    if(nx<-128){
	        nx=-128;
	    }
		if(nx>1152){
	    	nx=1152;
	    }
		if(ny<-128){
	    	ny=-128;
	    }
	    if(ny>640){
	    	ny=640;
	    }
	    if(this.shock >0){
	    	// Each offset is a random value in about [-shock, shock], and it shrinks by one every
	    	// call until it stops; then the offsets go back to zero.
	    	this.shakex=this.shock-WormsCanvas.randomBelow(this.shock<<1);
	    	this.shakey=this.shock-WormsCanvas.randomBelow(this.shock<<1);
	    	this.shock--;
	    }else{
	    	this.shakex=0;
	    	this.shakey=0;
	    }
	    // cam_x is the shaken centre, and orgx moves it half a screen left.
	    this.cam_x=nx+this.shakex;
	    this.cam_y=ny+this.shakey;
	    this.orgx=nx-(GameView.screenWidth>>1)+this.shakex;
	    this.orgy=ny-(GameView.screenHeight>>1)+this.shakey;
	}
	/**
	 * Edges are inclusive: x equal to orgx+screenWidth counts as inside.
	 */
	public final boolean containsPoint(int x,int y){
		if(x<this.orgx){
			return false;
		}
		if(y<this.orgy){
			return false;
		}
		if(x>this.orgx+GameView.screenWidth){
			return false;
		}
		if(y>this.orgy+GameView.screenHeight){
			return false;
		}
		if(x-this.orgx<=GameView.screenWidth && y-this.orgy<=GameView.screenHeight){
			return true;
		}
		return false;
	}
	/**
	 * Each side grows by margin; with margin 8, x from orgx-8 to orgx+screenWidth+8 passes.
	 */
	public final boolean containsPointWithMargin(int x,int y,int margin){
	if(x<this.orgx-margin){
		return false;
	}
	if(y<this.orgy-margin){
		return false;
	}
	if(x>this.orgx+GameView.screenWidth+margin){
		return false;
	}
	if(y>this.orgy+GameView.screenHeight+margin){
		return false;
	}
	if(x-this.orgx<=GameView.screenWidth+margin && y-this.orgy<=GameView.screenHeight+margin){
		return true;
	}
	return false;
	}
	public static int pulseOffset=0;
	public final void drawCursor(int size,int length,int color){
		// pulseOffset bounces between about 0 and 5, reversing direction once it leaves 1..4.
		pulseOffset=pulseOffset+pulseStep;
		if(pulseOffset<1 || pulseOffset>4){
			pulseStep=-pulseStep;        
		}
		// The black pass is 5 thick and the coloured pass 3 thick from the same corner, so the
		// black shows as a dark edge beside the colour.
		drawCornerMarks(size+pulseOffset,length+pulseOffset,0x000000,5);
		drawCornerMarks(size+pulseOffset,length+pulseOffset,color,3);
	}
	/**
	 * offset is the distance from the centre to each corner, and length is the arm length of each
	 * mark.
	 */
	private static void drawCornerMarks(int offset,int length,int color,int thickness){
		g.setColor(color);
		// The marks are always centred at 88,110, half of the 176x220 clip.
		int px=88;
		int py=110;
		g.fillRect(px-offset,py-offset,length+thickness,thickness);
		g.fillRect(px-offset,py-offset,thickness,length+thickness);//左上
		g.fillRect(px+(offset-length),py+offset,length+thickness,thickness);//右下
		g.fillRect(px+offset,py+(offset-length),thickness,length+thickness);
		g.fillRect(px-offset,py+offset,length+thickness,thickness);
		g.fillRect(px-offset,py+(offset-length),thickness,length);//左下
		g.fillRect(px+(offset-length),py-offset,length,thickness);//右上
		g.fillRect(px+offset,py-offset,thickness,length+thickness);
	}
	public final int getCameraY() {
		return 0+this.cam_y;
	}
	public final int getOriginY() {
		return 0+this.orgy;
	}
    // angle of (dx,dy); a full circle is 4096
    public static int atan2Fixed(int dx, int dy){
        if( dy==0 ){
            return dx>0 ? 0 : 2048;
        }else if( dx==0 ){
            return dy>0 ? 1024 : 3072;
        }       
        x=dx;
        y=dy;
        z=(x<<16)/y;
        int theta;
        if( dy>0 ) {
            theta=1024-atan(z);
        }else{
            theta=3072-atan(z);
        }                   
        return theta;        
    }
    // n-th term of the arctangent series (16.16 fixed point)
     private static long seriesTerm(long x,long n){
        // Term n is (-1)^n x^(2n+1)/(2n+1), the Taylor series of arctangent.
        sign=((n&1)==1)?-1:1;
        power=powFixed(x,2*n+1);
        power=power*sign;
        term=power/((2*n)+1);
        return term;
    }
    
    /**
     * z is a 16.16 ratio. Outside about [-1,1], k=2^32/z is 1/z in 16.16; z=131072 (2.0) gives
     * k=32768 (0.5), where ten terms converge faster.
     */
    private static int atan(long z){
        /*
         * |z| > 1 のときは、以下の式を用いて変換する。
         *    arctan( z ) = sign(z) * PI / 2 - arctan( 1 / z )
         */
        if( -65535<=z&&z<=65536){
        	t=0;
            for(idx=0;idx<10;idx++){
                t+=seriesTerm(z,idx);                
            }	
        }else{
        	
        	k=4294967296l/z;	
        	t=0;
            for(idx=0;idx<10;idx++){
                t=t+seriesTerm(k,idx);               
            }
            // 102944 = PI/2 in 16.16 fixed point
        	if(t<0){
            	t=-102944-t;	
            }else{
            	t=102944-t;	
            }
        }
        // radians (16.16) to the 4096-per-circle unit
        t=t/101;
        return (int)(t );
    }
    public static int j=0;
    /**
     * Multiplies by base x-1 times, shifting right 16 each time so the product stays 16.16; with
     * x<=1 the base comes back unchanged.
     */
    private static long powFixed(long base, long x){
        p=base;
        if (x>1){
        	for(j=1;j<x;j++){
        	   p=(p*base)>>16;
        	}
        }
        return p;
    }
	public final void drawNumber(int n,int cdrawx,int cdrawy,int color){
		// The sign is dropped; -5 draws as 5.
		drawDigits(g,cdrawx,cdrawy,Math.abs(n),color);
	}
	/**
	 * The box width follows the digit count: 6 pixels for one digit, 10 for two, 15 for three or
	 * more. Digits start at px and step 4 pixels left, and each glyph fits in 3x5 pixels.
	 */
	private static void drawDigits(Graphics g,int px,int py,int n,int color ){
		long num=n;
		g.setColor(0x000000);		
		if(n>99){
			g.fillRect(px-10,py-2,15,9);
			g.setColor(color);
			g.drawRect(px-10,py-2,15,9);
		}else{			
			if(n>9){
			   g.fillRect(px-6,py-2,10,9);
				g.setColor(color);
				g.drawRect(px-6,py-2,10,9);
			}else{
				g.fillRect(px-2,py-2,6,9);
				g.setColor(color);
				g.drawRect(px-2,py-2,6,9);
			}
		}
		g.setColor(color);
		// Resets any clip left from a sprite, which would otherwise cut the digits.
		g.setClip(0,0,176,220);	
		// digits are drawn from right to left; 1677722/2^24 is about 1/10
		do{
			// For 47, scaled>>24 gives 4 and the fraction times 10 gives digit 7, then 4 gives
			// digit 4. The do-while draws one 0 when n is 0.
			long scaled=num*1677722;
			long frac=scaled&0x00FFFFFF;
			long digit=(frac*10)>>24;
			num=scaled>>24;
			switch((int)digit){
				case 9:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py+2,px+2,py+2);
					g.drawLine(px,py+4,px+2,py+4);
					g.drawLine(px,py,px,py+2);
					g.drawLine(px+2,py,px+2,py+4);
					px=px-4;
					break;
				case 8:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py+4,px+2,py+4);
					g.drawLine(px,py+1,px+2,py+3);
					g.drawLine(px,py+3,px+2,py+1);
					px=px-4;
					break;				
				case 7:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px+2,py,px+2,py+4);
					px=px-4;
					break;
				case 6:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py+2,px+2,py+2);
					g.drawLine(px,py+4,px+2,py+4);
					g.drawLine(px,py,px,py+4);
					g.drawLine(px+2,py+2,px+2,py+4);
					px=px-4;
					break;
				case 5:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py,px,py+2);
					g.drawLine(px,py+2,px+2,py+2);
					g.drawLine(px+2,py+2,px+2,py+4);
					g.drawLine(px,py+4,px+2,py+4);
					px=px-4;
					break;
				case 4:
					g.drawLine(px,py,px,py+2);
					g.drawLine(px,py+2,px+2,py+2);
					g.drawLine(px+2,py,px+2,py+4);
					px=px-4;
					break;
				case 3:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py+2,px+2,py+2);
					g.drawLine(px,py+4,px+2,py+4);
					g.drawLine(px+2,py,px+2,py+4);
					px=px-4;
					break;
				case 2:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px+2,py,px+2,py+2);
					g.drawLine(px+2,py+2,px,py+2);
					g.drawLine(px,py+2,px,py+4);
					g.drawLine(px,py+4,px+2,py+4);
					px=px-4;
					break;
				case 1:
					g.drawLine(px+1,py,px+1,py+4);
					g.drawLine(px,py+1,px+1,py+1);
					g.drawLine(px,py+4,px+2,py+4);
					px=px-4;
					break;
				case 0:
					g.drawLine(px,py,px+2,py);
					g.drawLine(px,py,px,py+4);
					g.drawLine(px+2,py,px+2,py+4);
					g.drawLine(px,py+4,px+2,py+4);
					px=px-4;
					break;
			}
		}while(num>0);
	}
}
