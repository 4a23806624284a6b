/*
 * Plays a tracker module through PortaMod and uses its playback position as the clock for every
 * visual. Each frame, draw reads the current sequence index and row from the player and picks one
 * scene by sequence range. Within a scene, the row picks sub-effects and drives rotation angles,
 * sizes and strobe timing. The helper effects share the row, oldRow, ribbon and text fields, so
 * strobo and stroboFast compare against the last row either of them saw. setup loads images,
 * starts playback and seeds the ribbon before draw runs; stop halts the player before the applet.
 */
import crayolon.portamod.PortaMod;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

// demo for demodays 2013

public class partek_dd13 extends PApplet {

	PortaMod s;

	// vars
	int displayW = 1280;
	int displayH = 720;


	PImage img1;
	PImage img2;
	PImage img3;
	PImage img4;
	PImage img5;
	PImage ptkLogo1;
	PImage ptkHead;
	PImage ptkKleber;
	PImage icoon;
	PImage rash;
	PImage code;
	PImage music;

	int row;
    int seq;
    /**
     * Starts at -1 so the first strobe call treats whatever row the player reports as a new row
     * and repaints.
     */
    int oldRow=-1;

	int rnd;
	/**
	 * Pixel count of the window, set in setup; pixelFigg uses it as its loop bound and to wrap
	 * indices.
	 */
	int ddim;
	int k;

	/**
	 * Trail positions: index 0 is the head that ripper moves, and each frame every other element
	 * takes the value of the one before it.
	 */
	PVector[] ribbon;
	PVector direction;
	int ribbonLenght;
	/**
	 * Gate that lets ripper pick a new direction once per five-second window of the wall clock.
	 */
	boolean changeDirection;
	int ribbonSize;


	int stripeShift;
	int stripeWidth;

	String shapeText="TEXT!!"; // placeholder, cycled through the credit texts in the ending


	public void settings() {
		size(displayW, displayH, OPENGL);
	}

	// setup
	public void setup() {
		// With the 1280x720 size from settings this gives 921600.
		ddim = width*height;
		randomSeed(millis());

		img1 = loadImage("./data/imx_1.jpg");
		img2 = loadImage("./data/imx_2.jpg");
		img3 = loadImage("./data/imx_3.jpg");
		img4 = loadImage("./data/imx_4.jpg");
		img5 = loadImage("./data/imx_5.jpg");
		ptkLogo1 = loadImage("./data/logo_PARTEK_small.jpg");
		ptkHead = loadImage("./data/head_PARTEK.jpg");
		ptkKleber = loadImage("./data/ptk-kleber.jpg");
		icoon = loadImage("./data/icoon.jpg");
		rash = loadImage("./data/rash.jpg");
		code = loadImage("./data/codeby.jpg");
		music = loadImage("./data/musicby.jpg");

	    textSize(48);
	    fill(210, 0, 40);
	    stroke(210, 0, 40);

		// PortaMod
		s = new PortaMod(this);

		s.doModLoad("PARTEK-We go2.xm", false, 64);
		s.play();


		// Also the array size, so a longer trail costs one more set of seven boxes per frame.
		ribbonLenght = 800; // max length
	    ribbon = new PVector[ ribbonLenght ];
	    for (int i = 0; i < ribbonLenght; i++) {
		// Every segment starts at the same point, so the trail grows out from one spot as the head
		// moves.
		ribbon[i] = new PVector( 110 , 110, 110 ); // start position
	    }
	    randomSeed(millis());
	    direction = new PVector(0,0,0);
	    changeDirection = true;
	    ribbonSize=5;

	    frameRate(50);

	}
	

	public void draw() {
		// The sequence ranges below are contiguous and do not overlap, so each frame runs at most
		// one scene; a sequence below 0 or from 32 up draws nothing new.
		seq=s.getCurrent_sequence_index();
		row=s.getCurrent_row();


		// start
		if (seq>=0 && seq<1) {
			background(0);
			if (row<48) {
				fill(255);
				text("Get ready...", 490, 360);
				if (row>15) {
					pixelFigg();
				}
				fill(210, 0, 40);
			}
			// At exactly row 48 neither branch runs, so that frame is only black.
			if (row>48) {
				 image(ptkHead, 480, 210, 320, 300);
			}
			if (row>54) pixelFigg();
		}
	      
		// appearence, cube with fading trail
		if (seq>=1 && seq<3) {
			noStroke();
			// A black rect at alpha 10 instead of background lets earlier cube frames fade out
			// slowly, leaving a trail.
			fill(0,0,0,10);
			rect(0,0,width,height);
			fill(210, 0, 40, 255);
			stroke(210, 0, 40);
			cube();
	 	}

		// swing
		if (seq>=3 && seq<4) {
			background(0);
			cubeFull();
			image(ptkLogo1, 540, 330, 200, 50);
		}
	        
		// ptk-swing + pixelFigg
		if (seq>=4 && seq<5) {
			noStroke();
			cubeFull();
			image(ptkLogo1, 540, 330, 200, 50);
			pixelFigg();
		}
	          
		// drop, logo on half step
		if (seq>=5 && seq<6) {
			strobo();  
			// A filled cube shows on rows 1, 6, 11 and so on; other rows get a wireframe.
			if (row%5==1) cubeFull();
			else cube();
			image(ptkLogo1, 540, 330, 200, 50);
		}
	 
		// build, logo on full step, strobo fast
		if (seq>=6 && seq<7) {
			stroboFast();
			cubeLogoZoom();
		}
	           
		// start part2
		if (seq>=7 && seq<8) {
			background(255);

			image(icoon, 0, 0, 500, 720);
			image(code, 800, 100, 297, 174);
			if (row>38) pixelFigg();
		}
		if (seq>=8 && seq<9) {
			background(0);
			image(rash, 800, 0, 600, 800);
			image(music, 100, 100, 297, 174);
			if (row>38) pixelFigg();
		}
		  
		// Kleber seq=9
		if (seq>=9 && seq<10) {
			// The logo is drawn before stroboFast, so on a frame where the row changes, the new
			// background wipes it.
			image(ptkKleber, 340, 270, 600, 180);
			stroboFast();
		}
		          
		// kanji flashes
		if (seq>=10 && seq<11) {
			kanjiFlash();
			strobo();
		}
		if (seq>=11 && seq<12) {
			kanjiFlash();
			pixelFigg();
		}

		// circles
		if (seq>=12 && seq<14) {
			strobo();
	    
			noFill();
			stroke(255);
			circleFlash();

			stroke(210, 0, 40);
		}

		// cube matrix
		if (seq>=14 && seq<16) {
			cubeMatrix();
			noStroke();
		}
	   
		// ribbon
		if (seq>=16 && seq<21) {
			background(0);  
			noStroke();
			strobo();
			ripper();
			if (seq>19) pixelFigg();
		}
	     
		// ribbon outro
		if (seq>=21 && seq<22) {
			// Resets the view that ripper moved with its own camera call.
			camera();  
			kanjiFlash();
			strobo();
		}
	     
		// wild ending
		if (seq>=22 && seq<23) {
			textSize(240);
			// At exactly row 32 neither text is set, so the previous one stays.
			if (row <32) shapeText="produced by";
			if (row >32) shapeText="bytefold";
			stripes();
		}
		if (seq>=23 && seq<24) {
			if (row <32) shapeText="for";
			if (row >32) shapeText="demodays '13";
			stripes();
		}
		if (seq>=24 && seq<25) {
			if (row <32) shapeText="demodays '13";
			stripes();
			pixelFigg();
		}
	       
		// outro
		if (seq>=25 && seq<32) {
			background(0);
			image(ptkHead, 480, 210, 320, 300);
			// The first frame at row 63 within sequences 25 to 31 ends the program.
			if (row==63) exit();
		}
	}






	// functions
  
	@Override
	public void stop() {
		s.stop();
		super.stop();
	}

	public void strobo() {
		if (row != oldRow) {
			// Repaints only when the row changes, so between changes drawings pile up over the
			// last flash; white lands on rows 0, 4, 8 and so on.
			if (row%4==0) background(255);
			else background(0);
		}
		oldRow=row;
	}

	public void stroboFast() {
		if (row != oldRow) {
			if (row%2 == 0) background(255);
			else background(0);
		}
	    
	    oldRow=row;
	}

	public void cube() {
	    noFill();
	    pushMatrix();
	    translate(640,360,0);
	    // Row 63 gives 63 × 5.714 ≈ 360 degrees, about one turn around Y. X turns at half that
	    // rate, and the box edge swings between 40 and 280 twice as fast.
	    rotateY(row*5.714f/360*2*PI);
	    rotateX(row*5.714f/360*2*PI/2);
	    box(160+120*sin(row*5.714f/360*2*PI*2));
		popMatrix();
	}

	public void cubeFull() {
	    // The random alpha from 100 to 255 makes the filled cube flicker on each frame.
	    fill(210, 0, 40, random(100,255));
	    noStroke();
	    pushMatrix();
	    translate(640,360,0);
	    rotateY(row*5.714f/360*2*PI);
	    rotateX(row*5.714f/360*2*PI/2);
	    box(160+120*sin(row*5.714f/360*2*PI*2));
		popMatrix();
	    
	   // Leaves wireframe red as the style for whatever draws next.
	   noFill();
	   stroke(210, 0, 40);
	}

	public void cubeLogoZoom() {
	    fill(210, 0, 40, 90);
	    noStroke();
	    pushMatrix();
	    translate(640,360,0);
	    rotateY(row*5.714f/360*2*PI);
	    rotateX(row*5.714f/360*2*PI/2);
	    box(160+120*sin(row*5.714f/360*2*PI*2));
		popMatrix();
	    
	    pushMatrix();
	    // Moves the logo along z between -300 and 300, so it zooms toward and away from the
	    // viewer.
	    translate(0,0,300*sin(row*5.714f/360*2*PI*2));
	    image(ptkLogo1, 540, 330, 200, 50);
		popMatrix();
		 
	   noFill();
	   stroke(210, 0, 40);
	}

	public void pixelFigg() {
		// random stride from 11 to 18
		rnd = PApplet.parseInt(random(11, 19));
		loadPixels(); 
		// smear each pixel over 8 pixels at a strided position
		for (int i = 0; i < ddim ; i++) {
			for (int i1 = 0 ; i1 < 8; i1++)  {
				// With rnd 11 and i 1, pixel 1 is copied into pixels 11 to 18. Reads go in index
				// order while writes jump ahead and wrap modulo ddim, so a source may already hold
				// a copied value, which makes the smear cascade. Each call makes 8 × 921600
				// writes.
				k = i1 + i * rnd;
				pixels[k%ddim] = pixels[i%ddim];
			}
		}
		updatePixels();  
	}  

	public void kanjiFlash() {
		background(0);
		// A negative row can give 0 or less here and fall to default, which leaves only the black
		// background.
		switch (row%5+1) {
			case 1: image(img1, 340, 40);
		        break;
			case 2: image(img2, 340, 50);
		        break;
			case 3: image(img3, 340, 50);
		        break;
			case 4: image(img4, 340, 50);
		        break;
			case 5: image(img5, 340, 50);
		        break;
			default:
				break;
		}
	}

	public void cubeMatrix() {
		background(0);
		fill(210, 0, 40, 50);
		pushMatrix();
	    translate(640,360,0);
	    // Six boxes share this motion, each 0.1 radian later than the last, so the outer, larger
	    // boxes lag behind the inner ones.
	    rotateX(1.2f*sin(row*5.714f/360*2*PI+0.1f));
	    rotateZ(3*sin(row*5.714f/360*2*PI)+0.1f);
	    box(60+20*sin(row*5.714f/360*2*PI*2+0.1f));
		popMatrix();
		 
		pushMatrix();
	    translate(640,360,0);
	    rotateX(1.2f*sin(row*5.714f/360*2*PI));
	    rotateZ(3*sin(row*5.714f/360*2*PI));
	    box(100+30*sin(row*5.714f/360*2*PI*2));
		popMatrix();
		 
		pushMatrix();
	    translate(640,360,0);
	    rotateX(1.2f*sin(row*5.714f/360*2*PI-0.1f));
	    rotateZ(3*sin(row*5.714f/360*2*PI-0.1f));
	    box(140+40*sin(row*5.714f/360*2*PI*2-0.1f));
		popMatrix();
		 
		pushMatrix();
	    translate(640,360,0);
	    rotateX(1.2f*sin(row*5.714f/360*2*PI-0.2f));
	    rotateZ(3*sin(row*5.714f/360*2*PI-0.2f));
	    box(180+50*sin(row*5.714f/360*2*PI*2-0.1f));
		popMatrix();
		 
		pushMatrix();
	    translate(640,360,0);
	    rotateX(1.2f*sin(row*5.714f/360*2*PI-0.3f));
	    rotateZ(3*sin(row*5.714f/360*2*PI-0.3f));
	    box(220+60*sin(row*5.714f/360*2*PI*2-0.1f));
		popMatrix(); 
		 
		pushMatrix();
	    translate(640,360,0);
	    rotateX(1.2f*sin(row*5.714f/360*2*PI-0.4f));
	    rotateZ(3*sin(row*5.714f/360*2*PI-0.4f));
	    box(260+70*sin(row*5.714f/360*2*PI*2-0.1f));
		popMatrix();
	}   

	public void circleFlash() {
	    pushMatrix();
	    // Each of the four groups draws 59 concentric circles, 20 to 1180 pixels across, around a
	    // centre that circles within about 60 pixels.
	    translate((200+60*sin(row*5.714f/360*2*PI)),(240+60*cos(row*5.714f/360*2*PI)),0);
	    for (int i = 1; i < 60; i++) {
			ellipse(0,0, i*20, i*20 );
		}
		popMatrix();
	    pushMatrix();
	    translate((400-60*sin(row*5.714f/360*2*PI-0.1f)),(300-60*cos(row*5.714f/360*2*PI-0.1f)),0);
	    for(int i = 1; i < 60; i++) {
	      ellipse(0,0, i*20, i*20 );
	    }
		popMatrix();
		 
	    pushMatrix();
	    translate((700+40*cos(row*5.714f/360*2*PI/2+0.1f)),(500+60*sin(row*5.714f/360*2*PI+0.1f)),0);
		 for(int i = 1; i < 60; i++) {
			 ellipse(0,0, i*20, i*20 );
		 }
		popMatrix();
	    pushMatrix();
	    translate((900-40*sin(row*5.714f/360*2*PI/2)),(400-60*sin(row*5.714f/360*2*PI)),0);
	    for(int i = 1; i < 60; i++) {
	     ellipse(0,0, i*20, i*20 );
		 }
		popMatrix();
	}
 
	public void ripper() {
	    // draw runs about 50 times in that second, so the flag stops it from picking a new
	    // direction more than once; each component falls in [0, 2).
	    if (second() % 5 ==1  &&  changeDirection == true) {
	      direction.x = random(0,2);
	      direction.y = random(0,2);
	      direction.z = random(0,2);
	      println(direction);
	      changeDirection =  false;
	    }
	    // allow the next direction change one second later
	    if (second() % 5 ==2 ) changeDirection = true;
	    
		// move the head of the ribbon
		ribbon[0].sub( ribbonSize*sin(radians(millis()/10))*direction.x, 
			ribbonSize*cos(radians(millis()/20)-10)*direction.y, 
			ribbonSize*cos(radians(millis()/70+40))*direction.z 
		);
		 
		// The eye sits 10 above and 100 along z from the head and looks at it, so the view follows
		// the ribbon.
		camera(ribbon[0].x, ribbon[0].y+10, ribbon[0].z+100, ribbon[0].x, ribbon[0].y, ribbon[0].z, 
			0, -1, -1);

	    // shift the trail by one element
	    for (int i = 1; i < ribbonLenght; i++) {
			// Copying from the tail toward the head reads each element before it is overwritten;
			// going the other way would copy the head into every slot.
			ribbon[ ribbonLenght-i ].set( ribbon[ (ribbonLenght-i)-1 ] );
	    }

		for (int i = 0; i < ribbonLenght; i++) {
	    
			pushMatrix();

			translate( ribbon[i].x , ribbon[i].y, ribbon[i].z  );
			// The angle comes from millis, so every segment's cross-section spins at the same rate
			// whatever the music does.
			rotateZ( 4*radians(millis()/50+20) );

			translate(5*ribbonSize,0,0);
			fill(255);
			// With ribbonSize 5, integer division gives heights of 1, 1, 2, 5, 2, 1 and 1 across
			// the seven boxes, a white-dark-bright-dark-white band.
			box( ribbonSize, ribbonSize/5, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(70, 0, 13);
			box( ribbonSize, ribbonSize/4, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(105, 0, 20);
			box( ribbonSize, ribbonSize/2, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(210, 0, 40);
			box( ribbonSize, ribbonSize, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(105, 0, 20);
			box( ribbonSize, ribbonSize/2, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(70, 0, 13);
			box( ribbonSize, ribbonSize/4, 0.5f*ribbonSize  );
			translate(-ribbonSize,0,0);
			fill(255);
			box( ribbonSize, ribbonSize/5, 0.5f*ribbonSize  );

			popMatrix();  

			fill(210, 0, 40);

		}

	}

	public void stripes() {
		background(0);
	    noStroke();
	    for (int i = 0; i < 6; i++) {
	      // Six stripes per frame at random x from 0 to 1279 and widths from 2 to 99 give a noisy
	      // red flicker.
	      stripeShift=PApplet.parseInt(random(0,displayW));
	      stripeWidth=PApplet.parseInt(random(2,100));
	      fill(210, 0, 40, PApplet.parseInt(random(240,255)));
	      rect(0+stripeShift,0,stripeWidth,displayH);
	    }
	    // White text when millis() % 3 is 1, else black, so the text blinks against the stripes.
	    if ((millis()%3)==1) fill(255);
	    else fill(0);
	    textSize(164);
	    text(shapeText, 100, 360);
	    // Restores the size that setup chose for the other scenes.
	    textSize(48);
	}


	// main
	public static void main(String args[]) {
		// Extra command-line arguments are appended after these defaults.
		String[] appletArgs = { "--present", "--window-color=#666666", "--hide-stop", "partek_dd13" };
		if (args != null) {
			PApplet.main(concat(appletArgs, args));
		}
		else {
			PApplet.main(appletArgs);
		}
	}


}
