/*
 * Runs a side-scrolling platform game on a full-screen canvas: the constructor loads the map and
 * images, builds three tiled layers and starts a thread that calls repaint in a loop. Each paint
 * first calls update, which applies gravity, jumping and walking to the sprite and map offsets.
 * Then adjustSpeeds picks whether the sprite or the map moves on each axis, and checkCollisions
 * undoes the step when the sprite overlaps the ground or wide layer. Key handlers only store the
 * current game action, which update reads on later frames. All state lives in fields shared by
 * these methods, including the loop counters i and k.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class MarioCanvas extends Canvas implements Runnable{
    
    public static MarioCanvas instance;
    MapLoader loader=new MapLoader();
    
    
    /**
     * Index 0 is built from groundMap, 1 from objectMap and 2 from wideMap; only layers 0 and 2
     * are tested for collisions.
     */
    TiledLayer[] layers=new TiledLayer[3];
    
    int[][] groundMap=new int[15][100];
    int[][] objectMap=new int[15][100];
    /**
     * 30 rows by 200 columns of 16-pixel tiles cover the same 480 by 3200 pixels as the 15 by 100
     * grids of 32-pixel tiles.
     */
    int[][] wideMap=new int[30][200];
    
    Image[] tileImages=new Image[3];
    int[] tileWidths=new int[3];
    int[] tileHeights=new int[3];
    int[] tileColumns=new int[3];
    int[] tileRows=new int[3];
    int i;
    int k;
    int gameAction;
    int keyCode;
    /**
     * Offsets of all three layers; they grow negative as the map scrolls, with mapX kept between
     * -2944 and 0 and mapY at or above -160.
     */
    int mapX;
    int mapY;
    int spriteX;
    int spriteY;
    /**
     * Saved at the start of each update so checkCollisions can undo the whole frame's move.
     */
    int prevSpriteX;
    int prevSpriteY;
    int prevMapX;
    int prevMapY;
    int animTimer;
    /**
     * 1 draws the sprite mirrored after walking left, 2 unmirrored after walking right.
     */
    int facing;
    int spriteSpeedX;
    int spriteSpeedY;
    int scrollSpeedX;
    int scrollSpeedY;
    /**
     * 1 means on the ground or falling under gravity, 2 means jumping.
     */
    int mode;
    /**
     * When 0, update skips all input handling.
     */
    int active;
    int modeTimer;
    int fallSteps;
    int jumpTimer;
    int descentTimer;
    int jumping;
    int frameIndex;
    int grounded;
    
    LayerManager layerManager=new LayerManager();
    Sprite sprite;
    
    
    /**
     * Needs the map arrays, images and tile size and count arrays filled first, as the constructor
     * does. setCell takes column then row, while the maps are indexed by row then column.
     */
    public void buildLayers(){
        
        for(i=0;i<3;i++){
        
            layers[i]=null;
            System.gc();
            layers[i]=new TiledLayer(tileColumns[i],tileRows[i],tileImages[i],tileWidths[i],tileHeights[i]);
        }
        
        for(i=0;i<tileRows[0];i++){
            for(k=0;k<tileColumns[0];k++){
                layers[0].setCell(k,i,groundMap[i][k]);
            }
        }
        
        for(i=0;i<tileRows[1];i++){
            for(k=0;k<tileColumns[1];k++){
                layers[1].setCell(k,i,objectMap[i][k]);
            }
        }
        
        for(i=0;i<tileRows[2];i++){
            for(k=0;k<tileColumns[2];k++){
                layers[2].setCell(k,i,wideMap[i][k]);
            }
        }
    }
    
    /**
     * Each repaint leads to paint, which runs one update, so the game advances one step per
     * painted frame.
     */
    public void run(){
        while(true){
            repaint();
            try{
                Thread.sleep(1);
            }catch(Exception e){
            
            }
        }
    }
    
    public void update(){
        // Snapshot before any movement so a collision can restore this frame's starting positions.
        prevSpriteX=spriteX;
        prevSpriteY=spriteY;
        prevMapX=mapX;
        prevMapY=mapY;
        
        // Gravity starts on the second frame after a reset. Standing on ground, the collision undo
        // resets modeTimer and fallSteps, keeping active at 1. After three falling steps without
        // contact, input is ignored until landing.
        if(mode==1){
            modeTimer++;
            if(modeTimer>1){
                spriteY=spriteY+spriteSpeedY;
                mapY=mapY-scrollSpeedY;
                fallSteps++;
            }
            if(fallSteps>2){
                active=0;
            }
        }
        
        if(active==1){
            // grounded is set only while no key is held in mode 1, so UP must be released and
            // pressed again between jumps.
            if(gameAction==Canvas.UP && mode==1 && grounded==1){
                mode=2;
                modeTimer=0;
                fallSteps=0;
                jumping=1;
                grounded=0;
            }
            
            // The rise lasts 37 frames (jumpTimer 1 to 37). The descent then runs until
            // descentTimer counts down from 37 to 0. Mode 2 moves 1 pixel a frame.
            if(mode==2){
                 sprite.setFrame(9);
                 if(jumping==1){
                 // After adjustSpeeds, exactly one of spriteSpeedY and scrollSpeedY is 1 in mode
                 // 2, so either the sprite or the map moves.
                 spriteY=spriteY-spriteSpeedY;
                 mapY=mapY+scrollSpeedY;
                 jumpTimer++;    
                 }
                 // On the frame jumpTimer reaches 37 the descent block below also runs, so that
                 // frame's rise and fall cancel.
                 if(jumpTimer>36){
                     jumpTimer=0;
                     jumping=0;
                 }
                 if(jumping==0){
                     descentTimer--;
                     spriteY=spriteY+spriteSpeedY;
                     mapY=mapY-scrollSpeedY;    
                 }
                 // Descent ends by count, not by contact; mode 1 gravity then keeps falling until
                 // a collision.
                 if(descentTimer<1){
                    mode=1;
                    sprite.setFrame(8);
                  }
            }
            
            // no key held: reset jump state
            if(gameAction==0 && mode==1){
                descentTimer=37;
                jumpTimer=0;
                jumping=1;
                grounded=1;
                sprite.setFrame(8);
            }
            
            
            
            if(gameAction==Canvas.DOWN && mode==1){
                sprite.setFrame(7);
            }
            
            
            // The walking frame changes every 8 frames, when animTimer reaches 8, cycling
            // frameIndex 0 to 6; in mode 2 the index still advances but jump frame 9 stays shown.
            if(gameAction==Canvas.LEFT){
                spriteX=spriteX-spriteSpeedX;
                // The map moves opposite to the sprite, and only one of the two speeds is nonzero,
                // so a step either moves the sprite or scrolls the map.
                mapX=mapX+scrollSpeedX;
                animTimer++;
                if(animTimer>7){
                    if(mode==1){
                        sprite.setFrame(frameIndex);
                    }
                    frameIndex++;
                    if(frameIndex>6){
                        frameIndex=0;
                    }
                    animTimer=0;
                }
                facing=1;
            }
            
            if(gameAction==Canvas.RIGHT){
                spriteX=spriteX+spriteSpeedX;
                mapX=mapX-scrollSpeedX;
                animTimer++;
                if(animTimer>7){
                    if(mode==1){
                        sprite.setFrame(frameIndex);
                    }
                    frameIndex++;
                    if(frameIndex>6){
                        frameIndex=0;
                    }
                    animTimer=0;
                  }
                facing=2;
            }
            
        }
        
        // facing persists after the key is released, so the sprite keeps facing its last walking
        // direction.
        if(facing==1){
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        if(facing==2){
            sprite.setTransform(Sprite.TRANS_NONE);
        }
        // Speeds chosen here take effect on the next update; this frame's positions were already
        // moved with the old ones.
        adjustSpeeds();
        
        for(i=0;i<3;i++){
            layers[i].setPosition(mapX,mapY);
        }
        sprite.setPosition(spriteX,spriteY); 
        // Runs last so it tests the layers and sprite at their new positions.
        checkCollisions();
        
    }
    
    /**
     * Picks per axis whether the sprite or the map moves, 2 pixels a step in mode 1 and 1 in mode
     * 2. The clamps at the end override the zone choice at the map's edges.
     */
    public void adjustSpeeds(){
             // True at spriteX 100 or 101: there the map scrolls and the sprite stays. Holding one
             // x of each parity catches steps of 2 after a jump's steps of 1 left x odd.
             if(spriteX>=100&&spriteX<=101){
                 if(mode==1){
                     scrollSpeedX=2;
                     spriteSpeedX=0;
                 }
                 if(mode==2){
                     scrollSpeedX=1;
                     spriteSpeedX=0;
                 }
             }else{
                 if(mode==1){
                     spriteSpeedX=2;
                     scrollSpeedX=0;
                 }
                 if(mode==2){
                     spriteSpeedX=1;
                     scrollSpeedX=0;
                 }
             }
             
             // Below y 170 the sprite moves vertically; at or above it the map scrolls instead. A
             // jump from the start y of 254 moves the sprite up to 170, then scrolls the map.
             if(spriteY>170){
                 if(mode==1){
                     spriteSpeedY=2;
                     scrollSpeedY=0;
                 }
                 if(mode==2){
                     spriteSpeedY=1;
                     scrollSpeedY=0;
                 }
             }else{
                 if(mode==1){
                     spriteSpeedY=0;
                     scrollSpeedY=2;
                 }
                 if(mode==2){
                     spriteSpeedY=0;
                     scrollSpeedY=1;
                 }
             }
             
             // At -160 the bottom of the 480-pixel map meets the bottom of a 320-pixel view; past
             // that the sprite moves instead.
             if(mapY<-160){
                 mapY=-160;
                 if(mode==1){
                     spriteSpeedY=2;
                     scrollSpeedY=0;
                 }
                 if(mode==2){
                     spriteSpeedY=1;
                     scrollSpeedY=0;
                 }
             }
             
             // At 0 the map's left edge is at the view's left edge, and walking further left moves
             // the sprite away from x 100.
             if(mapX>0){
                 mapX=0;
                 if(mode==1){
                     spriteSpeedX=2;
                     scrollSpeedX=0;
                 }
                 if(mode==2){
                     spriteSpeedX=1;
                     scrollSpeedX=0;
                 }
             }
             
             // At -2944 the right end of the 3200-pixel map sits 256 pixels from the view's left
             // edge.
             if(mapX<-2944){
                 mapX=-2944;
                 if(mode==1){
                     spriteSpeedX=2;
                     scrollSpeedX=0;
                 }
                 if(mode==2){
                     spriteSpeedX=1;
                     scrollSpeedX=0;
                 }
             }
             
    }
    
    /**
     * Undoes the frame's moves rather than pushing the sprite out, so it stops one step short of a
     * tile.
     */
    public void checkCollisions(){
        if(spriteX<0){
            spriteX=prevSpriteX;
            sprite.setPosition(spriteX,spriteY); 
        }
        
        // 28 is the sprite frame width; for example, spriteX 212 gives a right edge of 240 and is
        // undone.
        if(spriteX+28>239){
            spriteX=prevSpriteX;
            sprite.setPosition(spriteX,spriteY); 
        }
        
        
        // With pixel-level testing off, the sprite's collision rectangle is tested against the
        // layer's non-empty cells; layer 1 never blocks.
        if(sprite.collidesWith(layers[0],false)){
            modeTimer=0;
            fallSteps=0;
            active=1;
            spriteX=prevSpriteX;
            mapX=prevMapX;
            mapY=prevMapY;
            spriteY=prevSpriteY;
            // Any contact ends a jump, a ceiling as well as a floor. With active 0, input is
            // skipped on the next two frames, until a gravity step touches the floor again and
            // sets it to 1.
            if(mode==2){
                mode=1;
                jumping=0;
                jumpTimer=0;
                descentTimer=37;
                active=0;
            }
            // Needed because update already placed the layers at the offsets now undone.
            layers[0].setPosition(mapX,mapY);
            layers[1].setPosition(mapX,mapY);
            layers[2].setPosition(mapX,mapY);
            sprite.setPosition(spriteX,spriteY); 
        }
        
        // Same undo for the 16-pixel layer.
        if(sprite.collidesWith(layers[2],false)){
            modeTimer=0;
            fallSteps=0;
            active=1;
            mapX=prevMapX;
            mapY=prevMapY;
            spriteX=prevSpriteX;
            spriteY=prevSpriteY;
            if(mode==2){
                mode=1;
                jumping=0;
                jumpTimer=0;
                descentTimer=37;
                active=0;
            }
            layers[0].setPosition(mapX,mapY);
            layers[1].setPosition(mapX,mapY);
            layers[2].setPosition(mapX,mapY); 
            sprite.setPosition(spriteX,spriteY); 
        }
        
    }
    
    /**
     * The sky colour fills a fixed 240 by 320 area before the layers are drawn over it.
     */
    public void paint(Graphics g){
        update();
        g.setColor(0,175,255);
        g.fillRect(0,0,240,320); 
        layerManager.paint(g,0,0);
    }
    
    /**
     * Only the latest key's action is kept; pressing a second key replaces the first.
     */
    public void keyPressed(int keyCode){
        this.keyCode=keyCode;
        this.gameAction=this.getGameAction(keyCode);
    }
    
    public void keyRepeated(int keyCode){
        this.keyCode=keyCode;
        this.gameAction=this.getGameAction(keyCode);
    }
    
    /**
     * Releasing any key clears the action, and the walking animation restarts at frame 0 next
     * time.
     */
    public void keyReleased(int keyCode){
        this.keyCode=0;
        this.gameAction=0;
        frameIndex=0;
        animTimer=0;
    }
    
    /**
     * Order matters: instance is set before loader.load writes through it, and tile sizes and
     * images are set before buildLayers. If any step throws, the rest is skipped and the thread
     * never starts.
     */
    public MarioCanvas(){
        
        try{
            this.setFullScreenMode(true);
            instance=this;
            mapX=0;
            // -160 aligns the map's bottom with the view's bottom at start.
            mapY=-160;
            spriteX=80;
            spriteY=254;
            animTimer=0;
            facing=2;
            spriteSpeedX=2;
            spriteSpeedY=2;
            scrollSpeedY=0;
            scrollSpeedX=0;
            mode=1;
            active=1;
            modeTimer=0;
            fallSteps=0;
            jumpTimer=0;
            descentTimer=37;
            jumping=0;
            frameIndex=0;
            grounded=1;
            // The sheet is cut into 28 by 34 frames: 0 to 6 walking, 7 crouching, 8 standing, 9
            // jumping.
            sprite=new Sprite(Image.createImage("/res/mario.png"),28,34);
            
            loader.load("/map/map.dat");
            
            
            // Layers 0 and 1 use 32-pixel tiles in a 100 by 15 grid.
            for(k=0;k<2;k++){
                tileWidths[k]=32;
                tileHeights[k]=32;
                tileColumns[k]=100;
                tileRows[k]=15;
            }
            
            tileWidths[2]=16;
            tileHeights[2]=16;
            tileColumns[2]=200;
            tileRows[2]=30;
            
            
            for(i=0;i<3;i++){
                tileImages[i]=Image.createImage("/res/tile"+i+".png");
            }
            
            buildLayers();
            
            for(i=0;i<3;i++){
                layers[i].setPosition(mapX,mapY);
            }
            
            sprite.setPosition(spriteX,spriteY);
        
            // Earlier appends draw on top, so the sprite is over layer 2, which is over layers 1
            // and 0.
            layerManager.append(sprite);
            layerManager.append(layers[2]);
            layerManager.append(layers[1]);
            layerManager.append(layers[0]);
            layerManager.setViewWindow(0,0,this.getWidth(),this.getHeight());
            // Started last, so update never runs before the sprite and layers exist.
            new Thread(this).start();
        }catch(Exception e){
        
        }
        
    }
}
