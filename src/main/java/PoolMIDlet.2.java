import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Scene setup and music playback.
public class PoolMIDlet extends MIDlet
{
    public boolean[] keyHeld = new boolean[ 17 ];
    public TextItem[] balls = new TextItem[ 11 ];
    public short screenWidth;
    public short screenHeight;
    public FrameTimerTask state2;
    public int frame;
    public boolean busy;
    public boolean dirty;
    public byte state = -1;
    public byte cursorRow;
    public boolean dragging;
    public boolean actionQueued;
    public boolean aiming;
    public int cursorPos;
    public short[] itemTable;
    public int selectedIndex;
    public Figure[] figures = new Figure[ 56 ];
    public Vector3D[] positions = new Vector3D[ 56 ];
    public AffineTrans[] transforms = new AffineTrans[ 56 ];
    public int activePlayer2;
    public int starMask;
    public int aimedBall;
    public int aimOffset;
    public String playerName;
    public TextItem dialog;
    public TextItem ghostBall;
    public TextItem hintPanel;
    public Image backgroundImage;
    public Image badgeTop;
    public Image overlayImage;
    public Image gameImage;
    public Image chipImage;
    public Image gaugeImage;
    public Image highlightImage;
    public Image cursorImage;
    public Image bigImage;
    public Image lineImage;
    public Image[] ballImages;
    public Image[] cardFaces = new Image[ 17 ];
    public Image boardImage;
    public Image goalImage;
    public int[] animationTable;
    public byte[][] levelData;
    public Player[] players;
    public int flags;
    public int brightness;
    public int currentLevel;
    public int achievements;
    public int defaultFlagsA;
    public int level;
    public int frameB;
    public int activePlayer;
    public char[] nameChars = new char[ 8 ];
    public int[] stats = new int[ 26 ];
    public int[] counters = new int[ 6 ];
    public int[] bestScores = new int[ 12 ];
    public int[] ballScore = new int[ 2 ];
    /**
     * Two records of 73 ints start at 0 and 73. Index 76 holds the scene number written by scenes
     * 24 to 27 and 29.
     */
    public int[] ballData = new int[ 146 ];
    public int[][] playerBuffer = new int[ 2 ][];
    public int[][] playerHistory = new int[ 2 ][];
    public int[][] playerTrack = new int[ 2 ][];
    public int[][] playerQueue = new int[ 2 ][];
    public int[][] playerMarks = new int[ 2 ][];
    public int[][] playerSlots = new int[ 2 ][];
    public int[][] playerValues = new int[ 2 ][];

    public final void setScene( int newState )
    {
        // Every transforms and balls entry must already exist, because setIdentity and the image
        // reset below use them without a null check.
        for ( int i = 0; i < 56; i++ )
        {
            this.figures[ i ] = null;
            this.transforms[ i ].setIdentity();
        }
        this.ghostBall = this.hintPanel = null;
        this.gameImage = this.highlightImage = this.cursorImage = this.bigImage = this.gaugeImage = null;
        for ( int i = 0; i < 17; i++ )
            this.cardFaces[ i ] = null;
        for ( int i = 0; i < 11; i++ )
            this.balls[ i ].image = null;
        this.boardImage = null;
        // All scene images and figures were dropped just above, so collecting here frees them
        // before the new scene loads its own.
        System.gc();
        // cursorRow keeps the scene being left; case 12 checks it for 11.
        this.cursorRow = this.state;
        // Re-entering the same scene keeps the key state, the queued action and the frame counter.
        if ( newState != this.state )
        {
            // Reset input and per-scene flags when the scene changes.
            consumeKeyPress();
            this.actionQueued = this.aiming = false;
            this.frame = 0;
            this.state = ( byte ) newState;
        }
        this.state2.lastFrameTime = 0;
        limitSpin();
        this.dragging = false;
        // A pending, not yet shown achievement is displayed before these scenes.
        if ( ( newState == 3
                || newState == 25
                || newState == 26
                || newState == 27
                || newState == 24 ) && this.achievements != 0 )
            for ( int i = 0, mask = 1; i < 19; i++, mask <<= 1 )
                if ( ( this.achievements & mask ) != 0 )
                    if ( ( this.currentLevel & mask ) == 0 )
                    {
                        // The requested scene is stored first so the recursive call saves it in
                        // cursorRow. Because 30 and 31 differ from it, that call also resets input
                        // and the frame counter. Neither 30 nor 31 is in the list above, so the
                        // recursion stops after one level.
                        this.state = ( byte ) newState;
                        this.setScene( i <= 10 ? 30 : 31 );
                        this.playMusic( -1 );
                        this.playMusic( 11 );
                        // Returning here skips the music and setup of the requested scene. Only
                        // the first unshown achievement is announced per call.
                        return;
                    }
                    else
                        this.achievements &= ~mask;
        // Scene 3 follows the music flag; scenes 11 and 24 to 27 stop all music.
        if ( newState == 3 )
            this.refreshMusic();
        else if ( newState == 11
                || newState == 24
                || newState == 25
                || newState == 26
                || newState == 27 )
            this.playMusic( -1 );
        switch ( newState )
        {
        case 0:
            this.balls[ 1 ].setImage( this.loadImage( 16781, 12105 ) );
            break;
        case 2:
            this.balls[ 0 ].setImage( this.loadImage( 66061, 1715 ) );
            break;
        case 3:
            // Pending changes are saved on returning to scene 3.
            if ( this.dirty ) this.saveRecord();
            this.cursorPos = 0;
            this.itemTable = this.readShorts( 42311, 30 );
            this.layoutItems( 0 );
            break;
        case 4:
            // The length argument counts bytes, as the offsets show: 42341 + 24 = 42365, where the
            // next table starts. With flag bits 3 to 6 (mask 120) all clear, 18 bytes are read,
            // which drops one row of three shorts.
            this.itemTable = this.readShorts( 42341, 24 - ( ( this.flags & 120 ) == 0 ? 6 : 0 ) );
            this.layoutItems( 0 );
            break;
        case 5:
            this.itemTable = this.readShorts( 42389, 30 );
            this.layoutItems( 0 );
            break;
        case 6:
            this.itemTable = this.readShorts( 42419, 12 );
            this.layoutItems( 0 );
            break;
        case 7:
        {
            this.itemTable = this.readShorts( 42443, 24 );
            int i = 0;
            // The three lines show string 30 or 31 for flag bits 2, 0 and 1, in that order.
            this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 27 ), this.getString( ( this.flags & 4 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 26 ), this.getString( ( this.flags & 1 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 28 ), this.getString( ( this.flags & 2 ) == 0 ?
                        30 : 31 ) ), 5, 16777215, 92 );
            this.layoutItems( 0 );
        }
        break;
        case 8:
            this.itemTable = this.readShorts( 42467, 18 );
            this.figures[ 12 ] = this.loadFigure( 73865, 2563, -1 );

            this.figures[ 32 ] = this.loadFigure( 76428, 590, -1 );

            this.balls[ 1 ].width = this.screenWidth;
            // Leaves one 22-pixel line per menu row after the first. 18 bytes give 9 shorts and 3
            // rows, so the height is screenHeight - 44.
            this.balls[ 1 ].height = this.screenHeight - ( this.itemTable.length / 3 - 1 ) * 22;
            this.layoutItems( -1 );
            break;
        case 9:
            this.balls[ 0 ].setText( 79, 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 10:
            this.itemTable = new short[ 3 ];
            this.itemTable[ 0 ] = ( short ) ( 85 + this.cursorPos );
            this.itemTable[ 2 ] = 9;
            if ( this.cursorPos == 0 )
            {
                // When cursorPos is 0, the first page shows string 85 with the MIDlet-Version
                // property filled in.
                this.itemTable[ 0 ] = -1;
                this.balls[ 0 ].layoutText( replacePlaceholder( this.getString( 85 ),
                        this.getAppProperty( "MIDlet-Version" ) ), 9, 0, 92 );
            }
            this.layoutItems( 0 );
            break;
        case 11:
            this.loadLevelData();
            this.drawScreen( -1 );
            this.initFigures( false, false, true, true );
            this.prepareTransforms();
            break;
        case 12:
            if ( this.cursorRow == 11 )
            {
                // Holds key 5 one frame at a time until the dialog left over from scene 11 closes.
                while ( this.dialog != null )
                {
                    this.keyHeld[ 5 ] = true;
                    this.updateFrame();
                }
                // updateFrame may have moved to another scene, and laying out this menu would then
                // overwrite it.
                if ( this.state != 12 ) return;
            }
            this.itemTable = this.readShorts( 42509, 18 );
            this.layoutItems( 0 );
            break;
        case 13:
            this.itemTable = this.readShorts( 42527, 12 );
            this.layoutItems( 0 );
            break;
        case 14:
            if ( this.activePlayer2 == 0 )
            {
                int itemCount = 4;
                // The row count must match the lines written below. It is 5 when the kind is 4, 7
                // when flag 0x40000 is set, 5 when ballScore[0] is not 1, and 4 otherwise.
                if ( this.ballData[ 0 ] == 4 )
                    itemCount++;
                else if ( ( this.ballData[ 2 ] & 0x40000 ) != 0 )
                    itemCount += 3;
                else if ( this.ballScore[ 0 ] != 1 )
                    itemCount++;
                this.itemTable = new short[ itemCount * 3 ];
                for ( int i = 0; i < itemCount; i++ )
                {
                    this.itemTable[ i * 3 + 0 ] = ( short ) -1;
                    this.itemTable[ i * 3 + 2 ] = 0;
                }
                this.itemTable[ 0 ] = 53;
                this.itemTable[ 1 * 3 + 2 ] = 14;
                this.itemTable[ 2 * 3 + 0 ] = ( short ) ( 16 + this.ballData[ 0 ] );
                int i = 3;
                if ( this.ballData[ 0 ] == 4 || ( this.ballData[ 2 ] & 0x40000 ) != 0 )
                {
                    int count = 0;
                    for ( int j = 0; j < 20; j++ )
                        if ( this.ballData[ this.activePlayer2 * 73 + 31 + j + 1 ] != -1 ) count++;
                    this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 58 ),
                            String.valueOf( count ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                }
                this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 57 ),
                        this.getPlayerLabel( this.ballData[ this.activePlayer2 * 73 + 31 + 0 ], false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( this.ballData[ 0 ] != 4 )
                    if ( ( this.ballData[ 2 ] & 0x40000 ) != 0 )
                    {
                        // Row i takes string 59 as a heading and the value goes into the following
                        // line, so i advances twice.
                        this.itemTable[ i++ * 3 ] = 59;
                        this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 60 ),
                                String.valueOf( this.ballData[ 28 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    }
                    else if ( this.ballScore[ 0 ] != 1 )
                        this.balls[ i++ ].layoutText( replacePlaceholder( replacePlaceholder( this.getString( 56 ),
                                String.valueOf( ( ( this.ballData[ 28 ] & 0xF ) + ( ( this.ballData[ 28 ] & 0xF0 ) >> 4 ) ) + 1 ) ),
                                String.valueOf( this.ballScore[ 0 ] ), 2 ), 1, 0,
                                this.screenWidth - 14 - 10 - 8 );
            }
            else
            {
                // Falls back to the second entry when the first is 0.
                int n = ( this.ballData[ this.activePlayer2 * 73 + 31 + 0 ] == 0 ) ?
                        this.ballData[ this.activePlayer2 * 73 + 31 + 1 ] : this.ballData[ this.activePlayer2 * 73 + 31 + 0 ];
                int itemCount = 4;
                if ( this.ballData[ 76 ] == 11 )
                {
                    itemCount += 2;
                    if (this.ballScore[ 1 ] != 1)
                        itemCount++;
                }
                this.itemTable = new short[ itemCount * 3 ];
                for (int i = 0; i < itemCount; i++)
                {
                    this.itemTable[ i * 3 + 0 ] = ( short ) -1;
                    this.itemTable[ i * 3 + 2 ] = 0;
                }
                this.itemTable[ 0 ] = 53;
                this.itemTable[ 1 * 3 + 2 ] = 14;
                this.itemTable[ 2 * 3 + 0 ] = this.ballData[ 73 ] == 0 ?
                        ( short ) 21 : ( short ) 22;
                this.balls[ 3 ].layoutText( replacePlaceholder( this.getString( 54 ),
                        this.getString( this.getFrameIndex( this.findEmptySlot() ) ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( this.ballData[ 76 ] == 11 )
                {
                    this.balls[ 4 ].layoutText( replacePlaceholder( this.getString( 55 ),
                            this.getPlayerLabel( n, false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    int i = 5;
                    if (this.ballScore[ 1 ] != 1)
                        balls[ i++ ].layoutText( replacePlaceholder( replacePlaceholder( this.getString( 56 ),
                                String.valueOf( ( ( this.ballData[ 101 ] & 0xF ) + ( ( this.ballData[ 101 ] & 0xF0 ) >> 4 ) ) + 1 ) ),
                                String.valueOf( this.ballScore[ 1 ] ), 2 ), 1, 0,
                                this.screenWidth - 14 - 10 - 8 );
                    this.balls[ i++ ].layoutText( replacePlaceholder( this.getString( 57 ),
                            this.getPlayerLabel( this.ballData[ this.activePlayer2 * 73 + 31 + 0 ], false ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                }
            }
            this.layoutItems( 2 );
            break;
        case 15:
        case 36:
            // Scenes 15 and 36 share this setup.
            this.balls[ 0 ].setImage( this.loadImage( 46455, 162 ) );
            this.balls[ 0 ].height += 4;
            this.itemTable = this.readShorts( 42365, 24 );
            this.layoutItems( 2 );
            break;
        case 16:
            this.itemTable = this.readShorts( 42485, 24 );
            this.layoutItems( 0 );
            break;
        case 17:
            this.itemTable = this.readShorts( 42431, 12 );
            this.balls[ 1 ].cursor = 0;
            this.balls[ 1 ].width = 92;
            this.balls[ 1 ].height = 13;
            this.layoutItems( 0 );
            break;
        case 18:
        case 19:
            this.gaugeImage = this.loadImage( 43573, 420 );
            // Only kinds 0 to 4 pick a table; any other value keeps the previous itemTable.
            // Lengths are rows times 3 shorts times 2 bytes, so 9 * 3 * 2 = 54 bytes.
            switch ( this.ballData[ this.activePlayer2 * 73 + 0 ] )
            {
            case 0:
                if ( newState == 18 )
                    this.itemTable = this.readShorts( 42215, 9 * 3 * 2 );
                else
                    this.itemTable = this.readShorts( 41999, 11 * 3 * 2 );
                break;
            case 1:
            case 2:
                if ( newState == 18 )
                    this.itemTable = this.readShorts( 42269, 7 * 3 * 2 );
                else
                    this.itemTable = this.readShorts( 42065, 9 * 3 * 2 );
                break;
            case 3:
                this.itemTable = this.readShorts( 42119, 8 * 3 * 2 );
                break;
            case 4:
                this.itemTable = this.readShorts( 42167, 8 * 3 * 2 );
                break;
            }
            this.layoutItems( 2 );
            this.busy = false;
            this.runFrame();
            break;
        case 20:
        {
            this.balls[ 0 ].setText( 109 + this.ballData[ this.activePlayer2 * 73 + 0 ], 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
        }
        break;
        case 21:
            // Uses the same table as scene 5.
            this.itemTable = this.readShorts( 42389, 30 );
            this.layoutItems( 0 );
            break;
        case 22:
            this.balls[ 0 ].setText( 109 + this.selectedIndex, 0 );
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 23:
            this.drawScreen( 1 );
            this.selectedIndex = this.starMask = 0;
            break;
        case 24:
        {
            this.ballData[ 76 ] = newState;
            this.initFigures( false, true, false, false );
            int emptySlot = this.findEmptySlot();
            if ( emptySlot == 0 )
                this.balls[ 0 ].layoutText( this.getString( 176 ), 0, 0, this.screenWidth * 3 >> 2 );
            else if ( emptySlot == 3 )
                this.balls[ 0 ].layoutText( this.getString( 177 ), 0, 0, this.screenWidth * 3 >> 2 );
            else if ( emptySlot == 7 )
                this.balls[ 0 ].layoutText( this.getString( 178 ), 0, 0, this.screenWidth * 3 >> 2 );
            else
                this.balls[ 0 ].layoutText( this.getString( 179 ), 0, 0, this.screenWidth * 3 >> 2 );
            break;
        }
        case 25:
        {
            this.ballData[ 76 ] = newState;
            int emptySlot = findEmptySlot();
            this.itemTable = new short[ 9 ];
            // Rows are filled from s = 3 downward, skipping zero stats entries, until three are
            // found. The row whose s equals emptySlot + 1 gets style 5 instead of 4.
            for (int i = 0, s = 3; i < 3; s--)
                if ( this.stats[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.stats[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 5 : ( short ) 4;
                    i++;
                }
            this.layoutItems( 0 );
            int j = 3;
            this.balls[ j ].layoutText( this.playerName, 4, 0, 92 );
            // Moves the name line up from the last position. emptySlot 2 swaps twice and ends at
            // balls[1]; emptySlot 0 leaves it at balls[3].
            for (; emptySlot > 3 - j; j--)
            {
                TextItem ball = this.balls[ j ];
                this.balls[ j ] = this.balls[ j - 1 ];
                this.balls[ j - 1 ] = ball;
            }
            this.gameImage = this.loadImage( 43993, 957 );
            this.saveRecord();
            break;
        }
        case 26:
        {
            this.ballData[ 76 ] = newState;
            int emptySlot = this.findEmptySlot();
            this.itemTable = new short[ 12 ];
            for (int i = 0, s = 7; i < 4; s--)
                if ( this.stats[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.stats[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 8 : ( short ) 7;
                    i++;
                }
            this.layoutItems( 4 );
            int j = 4;
            this.balls[ j ].layoutText( this.playerName, 7, 0, 92 );
            // The same move over four lines: emptySlot 5 swaps twice and ends at balls[2].
            for (; emptySlot > 7 - j; j--)
            {
                TextItem ball = this.balls[ j ];
                this.balls[ j ] = this.balls[ j - 1 ];
                this.balls[ j - 1 ] = ball;
            }
            this.highlightImage = this.loadImage( 47139, 113 );
            this.cursorImage = this.loadImage( 47252, 145 );
            this.saveRecord();
            break;
        }
        case 27:
        {
            this.ballData[ 76 ] = newState;
            int emptySlot = findEmptySlot();
            this.itemTable = new short[ 30 ];
            for (int i = 0, s = 17; i < 10; s--)
                if ( this.stats[ 8 + s ] != 0 )
                {
                    this.itemTable[ i * 3 ] = ( short ) ( 130 + this.stats[ 8 + s ] );
                    this.itemTable[ i * 3 + 1 ] = -10;
                    this.itemTable[ i * 3 + 2 ] = ( s == emptySlot + 1 ) ?
                        ( short ) 11 : ( short ) 10;
                    // side is the stored stats value minus 7; the name line gets 0 below.
                    this.balls[ i ].side = this.stats[ 8 + s ] - 7;
                    i++;
                }
            this.layoutItems( 5 );
            int j = 10;
            this.balls[ j ].layoutText( this.playerName, emptySlot == 17 ? 11 :
                10, 0, 92 );
            this.balls[ j ].side = 0;
            // emptySlot 10 gives 6, while 17 gives 0.
            this.selectedIndex = emptySlot == 17 ? 0 : 16 - emptySlot;
            for (; emptySlot > 17 - j; j--)
            {
                TextItem ball = this.balls[ j ];
                this.balls[ j ] = this.balls[ j - 1 ];
                this.balls[ j - 1 ] = ball;
            }
            this.bigImage = this.loadImage( 48052, 2409 );
            this.saveRecord();
            break;
        }
        case 28:
            this.initFigures( true, false, false, false );
            this.drawScreen( -1 );
            this.boardImage = this.loadImage( 44950, 726 );
            // aimOffset is activePlayer times 256.
            this.aimOffset = this.activePlayer << 8;
            this.aimedBall = -100000;
            this.balls[ 0 ].type = -1;
            this.balls[ 1 ].type = -1;
            this.busy = false;
            this.runFrame();
            break;
        case 29:
        {
            // Picks the stats entry one below or one above emptySlot, depending on stats[1]. Bit
            // slot of stats[0] makes screen 3 show only the first time.
            int slot = this.stats[ 8 + this.findEmptySlot() + ( this.stats[ 1 ] == 1 ?
                    -1 : 1 ) ];
            this.ballData[ 76 ] = newState;
            if ( ( this.stats[ 0 ] & ( 1 << slot ) ) == 0 )
            {
                this.drawScreen( 3 );
                this.cursorPos = 0;
                this.stats[ 0 ] |= ( 1 << slot );
            }
            else
            {
                this.busy = false;
                this.aiming = true;
                this.runFrame();
            }
        }
        break;
        case 30:
            // Covers bits 0 to 10 only. Setting i to 19 ends the loop after the first unshown
            // achievement.
            for (int i = 0; i <= 10; i++)
                if ( ( this.achievements & ( 1 << i ) ) != 0 && ( this.currentLevel & ( 1 << i ) ) == 0 )
                {
                    this.balls[ 0 ].setText( new StringBuffer().append( "\"" ).append(
                            this.getString( 359 + i ) ).append( "\" " ).append( replacePlaceholder( this.getString( 359 ),
                            this.getString( 339 + i ) ) ).toString(), 0 );
                    // Moving the bit from achievements to currentLevel and setting dirty stops it
                    // from being announced again after the next save.
                    this.achievements &= ~( 1 << i );
                    this.currentLevel |= ( 1 << i );
                    this.dirty = true;
                    i = 19;
                }
            this.itemTable = null;
            this.drawScreen( 0 );
            break;
        case 31:
            for (int i = 11; i < 19; i++)
                if ( ( this.achievements & ( 1 << i ) ) != 0 && ( this.currentLevel & ( 1 << i ) ) == 0 )
                {
                    this.balls[ 0 ].setText( new StringBuffer().append( "\"" ).append(
                            this.getString( 361 + i ) ).append( "\" " ).append( replacePlaceholder( this.getString( 371 ),
                            this.getString( 339 + i ) ) ).toString(), 0 );
                    this.balls[ 0 ].scrollOffset = -1;
                    initFigures( false, false, false, false );
                    // 152 bytes are 38 ints, an offset and length pair for each of the 19
                    // achievement bits. Figure slot 37 + i runs from 48 to 55 for bits 11 to 18.
                    int[] data = readInts( 41570, 152 );
                    this.figures[ 37 + i ] = this.loadFigure( data[ i << 1 ],
                            data[ ( i << 1 ) + 1 ], i );
                    this.positions[ 37 + i ].set( 0, 0, 0 );
                    if ( i == 13 )
                        setRotation2( 37 + i, 0.0F, 256.0F, 0.0F, 80.0F );
                    else if ( i == 12 )
                        setRotation2( 37 + i, 0.0F, 256.0F, 0.0F, 90.0F );
                    this.achievements &= ~( 1 << i );
                    this.currentLevel |= ( 1 << i );
                    this.dirty = true;
                    i = 19;
                }
            break;
        case 32:
        case 33:
        case 34:
        {
            int kind = 0;
            if ( newState == 34 )
            {
                this.balls[ 0 ].layoutText( this.getString( 9 ), 0, 0, this.screenWidth - 14 - 10 - 8 );
                this.itemTable = new short[ 8 * 3 ];
            }
            else if ( newState == 33 )
            {
                kind = 6;
                this.balls[ 0 ].layoutText( this.getString( 22 ), 0, 0, this.screenWidth - 14 - 10 - 8 );
            }
            else
                this.balls[ 0 ].layoutText( this.getString( 21 ), 0, 0, this.screenWidth - 14 - 10 - 8 );

            if ( newState != 34 )
            {
                // kind selects the block of six bestScores, 0 or 6. Entry 3 gives 6 rows up to 7,
                // 8 rows at exactly 17, and 7 rows otherwise.
                if ( this.bestScores[ kind + 3 ] <= 7 )
                    this.itemTable = new short[ 6 * 3 ];
                else if ( this.bestScores[ kind + 3 ] != 17 )
                    this.itemTable = new short[ 7 * 3 ];
                else
                    this.itemTable = new short[ 8 * 3 ];
            }
            for (int i = 0; i < this.itemTable.length / 3; i++)
            {
                this.itemTable[ i * 3 ] = ( short ) -1;
                this.itemTable[ i * 3 + 1 ] = ( short ) -1;
                this.itemTable[ i * 3 + 2 ] = 0;
            }
            int timeTotalSeconds;
            if ( newState == 34 )
                timeTotalSeconds = this.counters[ 0 ] / 15;
            else
                timeTotalSeconds = this.bestScores[ kind + 0 ] / 15;
            this.itemTable[ 5 ] = 14;
            String s = replacePlaceholder( this.getString( 45 ),
                    String.valueOf( timeTotalSeconds % 60 ) );
            if ( timeTotalSeconds > 59 )
            {
                timeTotalSeconds /= 60;
                s = new StringBuffer().append( replacePlaceholder( this.getString( 44 ),
                        String.valueOf( timeTotalSeconds % 60 ) ) ).append( ' ' ).append( s ).toString();
                if ( timeTotalSeconds > 59 )
                {
                    timeTotalSeconds /= 60;
                    s = new StringBuffer().append( replacePlaceholder( this.getString( 43 ),
                            String.valueOf( timeTotalSeconds % 24 ) ) ).append( ' ' ).append( s ).toString();
                    if ( timeTotalSeconds > 23 )
                    {
                        timeTotalSeconds /= 24;
                        s = new StringBuffer().append( replacePlaceholder( this.getString( 42 ),
                                String.valueOf( timeTotalSeconds ) ) ).append( ' ' ).append( s ).toString();
                    }
                }
            }
            this.balls[ 2 ].layoutText( replacePlaceholder( this.getString( 41 ), s ), 1, 0, this.screenWidth - 14 - 10 - 8 );
            if ( newState == 34 )
            {
                this.balls[ 3 ].layoutText( replacePlaceholder( this.getString( 32 ),
                        String.valueOf( this.counters[ 1 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 4 ].layoutText( replacePlaceholder( this.getString( 37 ),
                        String.valueOf( this.counters[ 2 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 5 ].layoutText( replacePlaceholder( this.getString( 38 ),
                        String.valueOf( this.counters[ 3 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 6 ].layoutText( replacePlaceholder( this.getString( 39 ),
                        String.valueOf( this.counters[ 4 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 7 ].layoutText( replacePlaceholder( this.getString( 40 ),
                        String.valueOf( this.counters[ 5 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
            }
            else
            {
                int bestStreak = this.bestScores[ kind + 3 ];
                this.balls[ 3 ].layoutText( replacePlaceholder( this.getString( 32 ),
                        String.valueOf( this.bestScores[ kind + 1 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 4 ].layoutText( replacePlaceholder( this.getString( 37 ),
                        String.valueOf( this.bestScores[ kind + 2 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                this.balls[ 5 ].layoutText( replacePlaceholder( this.getString( 33 ),
                        this.getString( this.getFrameIndex( bestStreak ) ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                if ( bestStreak > 7 )
                    if ( bestStreak != 17 )
                        this.balls[ 6 ].layoutText( replacePlaceholder( this.getString( 34 ),
                                String.valueOf( 18 - this.bestScores[ kind + 3 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    else
                    {
                        this.balls[ 6 ].layoutText( replacePlaceholder( this.getString( 35 ),
                                String.valueOf( this.bestScores[ kind + 4 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                        this.balls[ 7 ].layoutText( replacePlaceholder( this.getString( 36 ),
                                String.valueOf( this.bestScores[ kind + 5 ] ) ), 1, 0, this.screenWidth - 14 - 10 - 8 );
                    }
            }
            this.layoutItems( 2 );
        }
        break;
        case 35:
            this.itemTable = new short[ 3 ];
            this.itemTable[ 0 ] = 64;
            this.itemTable[ 2 ] = 0;
            this.layoutItems( 2 );
            break;
        default:
            break;
        }
    }

    public final void loadMusic()
    {
        try
        {
            // 156 bytes are 39 ints, holding an offset, length and priority for each of 13 tracks.
            // A zero length leaves that track's data and player null. A failing read ends loading
            // silently.
            this.animationTable = this.readInts( 28886, 156 );
            this.levelData = new byte[ 13 ][];
            for ( int i = 0; i < 13; i++ )
                if ( this.animationTable[ i * 3 + 1 ] != 0 )
                    this.levelData[ i ] = this.readBytes( this.animationTable[ i * 3 ],
                            this.animationTable[ i * 3 + 1 ] );
        }
        catch ( Exception e ) {}
        this.players = new Player[ 13 ];
        for ( int i = 0; i < 13; i++ )
            if ( this.levelData[ i ] != null )
                try
                {
                    // If creating or realizing a player fails, its slot stays null and the
                    // remaining tracks still load.
                    this.players[ i ] = Manager.createPlayer( new ByteArrayInputStream( this.levelData[ i ] ), "audio/midi" );
                    this.players[ i ].realize();
                }
                catch ( Exception e ) {}
    }

    public final void playMusic( int track )
    {
        // Track -1 always proceeds and stops everything. Track 12 ignores flag bit 0; other tracks
        // play only with that bit clear and a player present.
        if ( track == -1 || track == 12 || ( this.flags & 1 ) == 0 && this.players[track] != null )
            try
            {
                int playerState = 0;
                if ( track != -1 ) playerState = this.players[track].getState();
                // A track that is already prefetched or started is stopped if running and started
                // again, and other players are left alone.
                if ( playerState == Player.PREFETCHED || playerState == Player.STARTED )
                {
                    if ( playerState == Player.STARTED )
                        this.players[track].stop();
                }
                else
                {
                    // A running track with a higher priority keeps playing and suppresses the new one.
                    for ( int n = 0; n < 13; n++ )
                        if ( this.players[n] != null )
                        {
                            int state = this.players[n].getState();
                            if ( state == Player.PREFETCHED || state == Player.STARTED )
                                if ( state != Player.STARTED || track < 0 ||
                                        this.animationTable[n * 3 + 2] <= this.animationTable[track * 3 + 2] )
                                {
                                    this.players[n].stop();
                                    this.players[n].deallocate();
                                }
                                else track = -100;
                        }
                    // Prefetches only after the other players are released.
                    if ( track >= 0 ) this.players[track].prefetch();
                }
                if ( track >= 0 )
                {
                    ((VolumeControl) ((Controllable) this.players[track]).
                        getControl( "VolumeControl" )).setLevel(75);
                    this.players[track].setLoopCount( 1 );
                    this.players[track].start();
                }
            }
            catch ( Exception e ) {}
    }

    public final void refreshMusic()
    {
        // With flag bit 2 clear, track 12 plays, and playMusic starts it whatever flag bit 0 says.
        // With the bit set, all music stops.
        if ( ( this.flags & ( 1 << 2 ) ) == 0 ) this.playMusic( 12 );
        else this.playMusic( -1 );
    }
}
