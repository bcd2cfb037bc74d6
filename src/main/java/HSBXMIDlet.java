/*
 * Runs the game's screens: startApp shows a splash screen, and startGame builds the menu, the
 * shared commands and the forms. The menu's callbacks (handleValueChange, canEnter, getValueText)
 * start races, show help, about and high-score text, and block locked courses. A finished race
 * comes back through showRaceResult, which compares the penalised time with the course target, may
 * ask for a name and may unlock the next course. commandAction then routes each button press back
 * to the menu. One display, one alert and two reusable forms are shared by all these paths, so
 * each path clears a form before filling it, and initUi must run before any menu or form method is
 * used.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDlet and as the menu provider passed to MenuCanvas, and listens for commands on
 * the menu, the message form and the result form.
 */
public class HSBXMIDlet extends MIDlet
        implements CommandListener, MenuProvider {

    /**
     * Built once in initUi from the version text, the MIDlet-Version and Device-id properties and
     * the closing line; the About entry shows it unchanged.
     */
    public String versionInfo;
    /**
     * Checked first in startApp: while true, a resume sends the game to its in-game menu instead
     * of the splash screen; the constructor starts it as false.
     */
    public boolean raceSuspended;
    /**
     * Set by pauseApp and cleared in startApp when a suspended race is resumed.
     */
    public boolean paused;
    /**
     * Reset to false just before each screen change in this class, so the screen being shown
     * starts out accepting input.
     */
    public boolean ignoreInput;
    private int lastLevel= -1;
    /**
     * Referenced by index throughout this class and by menuTable's first column, so entries must
     * keep their positions; add new strings only at the end.
     */
    public static final String[] labels = {
        /*00*/"HSBX Main Menu",
        /*01*/"Options",
        /*02*/"Play",
        /*03*/"Times",
        /*04*/"Sound ",
        /*05*/"Vibrate ",
        /*06*/"Main",
        /*07*/"Options",
        /*08*/"Heikki Sorsa Boardercross v",
        /*09*/"\n\u00A92002 Example Games.",
        /*10*/"Start",
        /*11*/"Options",
        /*12*/"Exit",
        /*13*/"Help",
        /*14*/"About",
        /*15*/"Sound",
        /*16*/"Vibrate",
        /*17*/"High Scores",
        /*18*/"Anon.",
        /*19*/"Back",
        /*20*/".",
        /*21*/"\nCongratulations!\nGentle Slope now available.",
        /*22*/"\nCongratulations!\nScenic Descent now available.",
        /*23*/"\nCongratulations!\nTricky Bluff Slope now available.",
        /*24*/"\nCongratulations!\nRocky Range now available.",
        /*25*/"\nCongratulations!\nSpinebuster now available.",
        /*26*/"\nCongratulations!\nWidowmaker now available.",
        /*27*/"Gentle Slope",
        /*28*/"Scenic Descent",
        /*29*/"Tricky Bluff",
        /*30*/"Rocky Range",
        /*31*/"Spinebuster",
        /*32*/"Widowmaker",
        /*33*/" : ON",
        /*34*/" : OFF",
        /*35*/"Enable",
        /*36*/"Disable",
        /*37*/"Heikki Sorsa BX",
        /*38*/"Break the records on six different boardercross slopes as Heikki Sorsa, the ultimate snowboarder! Beware of the rocks and perform various tricks while swooping down the track. Achieve the target time to open a new course. Passing a flag from wrong side results in 1 second penalty.\n\nControls:\n4,6 - Steer left/right\n8 - Speed up\n2 - Jump\n",
        /*39*/"Steer with left and right.\nDown to speed up.\nUp to jump.\nLeft/Right/Up to freestyle while jumping.\nFreestyle quickly to land correctly.",
        /*40*/"Freestyle Board",
        /*41*/"Normal Board",
        /*42*/"Downhill Board",
        /*43*/"Not Available",
        /*44*/"The course you have choosen is not available yet. You must complete earlier levels to open it.",
        /*45*/"Level finished.\n",
        /*46*/"Target : ",
        /*47*/"Fouls  : ",
        /*48*/"Time   : ",
        /*49*/".000s\n",
        /*50*/"s\n",
        /*51*/"Please Wait..."
    };
    //First column of each entry is the index of its label
    protected static final int[][] menuTable = {
        //Main menu: HSBX Main Menu, Start, Options, Exit
        {0, -1, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {10, -1, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {11, -1, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {12, -1, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        //Play: courses
        {2, 1, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {27, 1, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {28, 1, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {29, 1, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {30, 1, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {31, 1, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {32, 1, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        //Options: High Scores, Sound, Help, About
        {1, 2, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {17, 2, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {15, 2, 2, 64, 2, 4, 1, -7, 0, 0, 0},
        {13, 2, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {14, 2, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        //Times: courses
        {3, 12, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {27, 12, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {28, 12, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {29, 12, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {30, 12, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {31, 12, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {32, 12, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        //Board choice for each course
        {27, 5, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 5, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 5, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 5, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {28, 6, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 6, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 6, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 6, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {29, 7, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 7, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 7, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 7, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {30, 8, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 8, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 8, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 8, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {31, 9, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 9, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 9, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 9, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {32, 10, -1, 64, 2, 4, 1, 7, 0, 0, 0},
        {40, 10, 1, 64, 2, 4, 1, -7, 0, 0, 0},
        {41, 10, 1, 64, 2, 4, 1, 7, 0, 0, 0},
        {42, 10, 1, 64, 2, 4, 1, -7, 0, 0, 0}};
    ////////////////////////////////////////////////////////////////
    public MenuCanvas menuCanvas = null;
    /**
     * The commands are created in initUi, and commandAction tells them apart by identity, not by
     * label.
     */
    private Command selectCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command backToMenuCommand;
    private Command backToOptionsCommand;
    private Command okCommand;
    private Command nextLevelCommand;
    private Command continueCommand;
    /**
     * Obtained once in startApp and handed to the game in startGame; every screen change here goes
     * through it.
     */
    private Display display;
    /**
     * Created lazily in startGame and kept across menu visits, so scores, unlocked levels and
     * sound state live in this one object.
     */
    private GameScreen game;
    private Command saveNameCommand;
    /**
     * Reused for each high-score entry; initUi makes it with a limit of 10 characters, so names
     * stored from it are at most that long.
     */
    TextField nameField = null;
    /**
     * Shared by help, about, high scores, the locked-course notice and the post-name unlock
     * notice, so it must be cleared with clearForm before each reuse.
     */
    private Form messageForm;
    /**
     * Copied from showRaceResult's argument so that, after a name is entered, the saveNameCommand
     * branch still knows whether to unlock the next course.
     */
    boolean unlockedNext;
    /**
     * True until getValueText is first called for the Sound row, so that first call only reports
     * the state instead of toggling it.
     */
    boolean firstSoundToggle;
    public SplashCanvas splashScreen;
    Alert alert;
    Form resultForm = null;

    /**
     * Only resets raceSuspended; the display, commands and forms are built later in startApp,
     * startGame and initUi.
     */
    public HSBXMIDlet() {
        raceSuspended = false;
    }

    /**
     * Called from startGame, so each call rebuilds every command, both forms, the alert and the
     * menu from scratch.
     */
    public void initUi() {
        StringBuffer buffer = new StringBuffer();
        //create & add menu commands
        selectCommand = new Command("Select", Command.OK, 1);
        backCommand = new Command("Back", Command.CANCEL, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);
        // The three "Ok" commands below are separate objects with the same label, so commandAction
        // can tell whether the press came from the high-score list, the locked notice or an unlock
        // or win message.
        backToMenuCommand = new Command("Back", Command.CANCEL, 1);
        backToOptionsCommand = new Command("Back", Command.BACK, 1);
        okCommand = new Command("Ok", Command.OK, 1);
        nextLevelCommand = new Command("Ok", Command.OK, 1);
        continueCommand = new Command("Ok", Command.OK, 1);
        saveNameCommand = new Command("OK", Command.SCREEN, 1);
        unlockedNext = false;
        firstSoundToggle = true;

        //Message form is used to display info to player
        buffer.append(labels[8]);
        // getAppProperty gives null for a missing attribute, and StringBuffer.append then adds the
        // text "null", so a missing jad entry shows as that word.
        buffer.append(this.getAppProperty("MIDlet-Version"));
        buffer.append('(');
        buffer.append(this.getAppProperty("Device-id"));
        buffer.append(')');
        buffer.append(labels[9]);
        versionInfo = buffer.toString();
        buffer = null;
        messageForm = new Form(labels[37]);
        messageForm.setCommandListener(this);

        //create main menu
        menuCanvas = new MenuCanvas(this, 0,
                0xffffff, 0xc0c0c0,
                0xffffff);
        // menuTable drives the whole menu tree, and handleValueChange and canEnter receive row
        // indices of that table.
        menuCanvas.load(menuTable);
        menuCanvas.addCommand(selectCommand);
        menuCanvas.setCommandListener(this);
        alert = new Alert(labels[37]);
        resultForm = new Form(labels[37]);
        // No initial text and a 10-character limit; its contents stay in place between races until
        // the player edits them.
        nameField = new TextField("Enter Name:", null, 10, TextField.ANY);
        // Asks for a collection after the many allocations above.
        System.gc();
    }

    /**
     * Stops the game's running flag first, so the race loop is not left active while the menu
     * takes the screen.
     */
    public void showMainMenu() {
        if (game != null) {
            game.running = false;
        }

        menuCanvas.start();
        ignoreInput = false;
        display.setCurrent(menuCanvas);
    }

    /**
     * Like showMainMenu, but also returns the menu to its root.
     */
    public void showLevelMenu() {
        if (game != null) {
            game.running = false;
        }
        menuCanvas.start();
        menuCanvas.goToRoot();
        display.setCurrent(menuCanvas);
    }
    ////////////////////////////////////////////////////////////////

    public void clearForm(Form f) {
        // Deletes items from index 0 until the form is empty, because each deletion shifts the
        // rest down.
        if (f != null) {
            while (f.size() > 0) {
                f.delete(0);
            }
        }
        // Removing the three "Ok" commands lets each caller add only the one it wants; without
        // this, a reused form could offer an Ok that leads to the wrong place.
        f.removeCommand(okCommand);
        f.removeCommand(nextLevelCommand);
        f.removeCommand(continueCommand);
    }

    public void commandAction(Command c, Displayable s) {
        // Three of the back and OK commands all land on the main menu through showMainMenu, which
        // also stops the race flag.
        if (c == backToMenuCommand) {
            this.showMainMenu();
        } else if (c == backToOptionsCommand) {
            this.showMainMenu();
        } else if (c == okCommand) {
            this.showMainMenu();
        } else if (c == nextLevelCommand) {
            ignoreInput = false;
            display.setCurrent(menuCanvas);
            menuCanvas.resume();
        } else if (c == continueCommand) {
            ignoreInput = false;
            display.setCurrent(menuCanvas);
            menuCanvas.resume();
            menuCanvas.goBack();
        } else if (c == selectCommand) {
            // The menu's select button does not enter items itself; MenuCanvas.cycleValue decides
            // what the selection does, and that leads to handleValueChange.
            menuCanvas.cycleValue();
        } else if (c == backCommand) {
            menuCanvas.goBack();
        } else if (c == exitCommand) {
            this.notifyDestroyed();
        } else if (c == saveNameCommand) {
            if (game != null) {
                game.running = false;
                // The name is written into the game's StringBuffer at insertIndex in place, which
                // insertScore set when the time was added.
                String tv = nameField.getString();
                //Remove any line feeds received here
                tv = stripNewlines(tv);
                // An empty entry becomes labels[18], so every stored score has a name.
                if (tv == null || tv.length() == 0) {
                    tv = labels[18];
                }
                game.playerNames[game.insertIndex].setLength(0);
                game.playerNames[game.insertIndex].append(tv);
                // Saves the whole table for the level just raced.
                game.saveScores(game.level);
            }
            //return to menu or show results
            if (unlockedNext) //Show unlock results and write level to file
            {
                // Pre-increments the count and saves it, so the value used below is the new count;
                // for example, a count of 2 becomes 3, which picks the course-4 image and
                // labels[24].
                game.saveLevel(++game.unlockedLevels);
                //Once the test for this level is passed, next level becomes available
                clearForm(messageForm);
                messageForm.setTitle(labels[37]);

                // Image loading failures are only printed, and the text below is still added, so a
                // missing resource leaves a message without its picture.
                try {
                    if (game.unlockedLevels > 4) {
                        messageForm.append(Image.createImage("/n_crs6avail.png"));
                    } else if (game.unlockedLevels > 3) {
                        messageForm.append(Image.createImage("/n_crs5avail.png"));
                    } else if (game.unlockedLevels > 2) {
                        messageForm.append(Image.createImage("/n_crs4avail.png"));
                    } else if (game.unlockedLevels > 1) {
                        messageForm.append(Image.createImage("/n_crs3avail.png"));
                    } else {
                        messageForm.append(Image.createImage("/n_crs2avail.png"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The thresholds match the image chain above: a new count of 1 gives labels[22]
                // and anything above 4 gives labels[26].
                if (game.unlockedLevels > 4) {
                    messageForm.append(labels[26]);
                } else if (game.unlockedLevels > 3) {
                    messageForm.append(labels[25]);
                } else if (game.unlockedLevels > 2) {
                    messageForm.append(labels[24]);
                } else if (game.unlockedLevels > 1) {
                    messageForm.append(labels[23]);
                } else {
                    messageForm.append(labels[22]);
                }
                messageForm.addCommand(continueCommand);

                ignoreInput = false;
                display.setCurrent(messageForm);
            } else {
                //repeat level code.
                ignoreInput = false;
                display.setCurrent(menuCanvas);
                menuCanvas.resume();
                menuCanvas.goBack();
            }
        }
    }

    /**
     * Removes only '\n' characters and keeps '\r' and all others; src must be non-null because its
     * length is read at once.
     */
    public String stripNewlines(String src) {
        StringBuffer buffer = new StringBuffer();
        int length = src.length();
        char ch;
        for (int i = 0; i < length; i++) {
            ch = src.charAt(i);
            if (ch != '\n') {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Stops the game loop and the menu before clearing the display, then idles the game and
     * releases menu resources, and finally drops the references.
     */
    public void destroyApp(boolean unconditional) {
        game.stopLoop();
        menuCanvas.stop();
        display.setCurrent(null);
        game.onIdle();
        menuCanvas.release();
        messageForm = null;
        game = null;
        menuCanvas = null;


    }

    /**
     * Only pauses the menu and the game once initUi has created the menu; before that, only the
     * flag is set.
     */
    public void pauseApp() {
        paused = true;
        if (menuCanvas != null) {
            menuCanvas.pause();
            game.pause();
        }
    }

    /**
     * When a race is suspended, both branches mark the game as in its menu and show it; the paused
     * branch also clears the pause flag set in pauseApp.
     */
    public void startApp() {
        if (raceSuspended) {
            if (paused) {
                game.inMenu = true;
                paused = false;
                game.showMenu();
            } else {
                game.inMenu = true;
                game.showMenu();
            }
        } else {
            // The display is fetched once and kept, because later resumes reuse it.
            if (display == null) {
                display = Display.getDisplay(this);
            }


            // The splash screen is created only once, so a later startApp without a suspended race
            // leaves the current screen as it is.
            if (splashScreen == null) {
                splashScreen = new SplashCanvas(this);
                ignoreInput = false;
                display.setCurrent(splashScreen);
                // A one-shot Timer fires a KeyPressTask on the splash screen after 1000 ms.
                new Timer().schedule(new KeyPressTask(splashScreen), 1000L);
            }
        }
    }
    ///////////////////////////////////////////////////////

    public void startGame() {
        // Keeps an existing game so scores and settings survive, and the display is handed over
        // before the menu is built.
        if (game == null) {
            game = new GameScreen(this);
        }
        game.setDisplay(display);
        initUi();
        menuCanvas.start();
        ignoreInput = false;
        // Clears the splash's pressed flag so a key press left over from the splash does not carry
        // into the menu.
        splashScreen.pressed = false;
        display.setCurrent(menuCanvas);
    }

    ///////////////////////////////////////////////////////

    public void showRaceResult(boolean unlockedNext) {
        // Builds a summary text for the alert, then chooses among four follow-up screens: name
        // entry, game won, unlock message or the course list.
        StringBuffer buffer = new StringBuffer();
        //Show alert with result and return to menu screen
        alert.setString(null);
        // Each foul adds 1000 ms to the finish time; for example, 65432 ms with 2 fouls gives
        // 67432 ms.
        long raceTime = game.finishTime + game.board.player.hits * 1000;
        buffer.append(labels[45]);
        //Time limit
        buffer.append(labels[46]);
        // The target is shown in whole seconds, followed by ".000s"; a limit of 70000 ms prints as
        // 70.000s.
        buffer.append(GameScreen.timeLimits[game.level] / 1000);
        buffer.append(labels[49]);
        //Foul count
        buffer.append(labels[47]);
        buffer.append(game.board.player.hits);
        buffer.append(labels[49]);
        //Final score/time
        buffer.append(labels[48]);
        buffer.append(raceTime / 1000);
        buffer.append(labels[20]);
        // Adding 1000 pads the millisecond part to three digits: 67432 gives 67 and 1432, so the
        // text reads 67.432, and 5 ms becomes 1005, which reads 005.
        buffer.append(String.valueOf(1000 + raceTime % 1000).substring(1));
        buffer.append(labels[50]);
        alert.setTimeout(3000);
        // The result counts as a pass only when the penalised time is at or under the course
        // limit; equal times pass.
        if (raceTime <= GameScreen.timeLimits[game.level]) {
            //load previous scores and insert the new result
            game.loadScores(game.level);
            // insertScore sets insertIndex; a value of 10 is treated here as no place in the
            // table.
            game.insertScore((int) raceTime);
            this.unlockedNext = unlockedNext;
            buffer.append("\nCongratulations!\n");
            alert.setString(buffer.toString());
            //New high score!
            if (game.insertIndex != 10) {
                //get name as the score is high enough
                clearForm(resultForm);
                resultForm.append("Time : " + raceTime / 1000 + labels[20] + String.valueOf(1000 + raceTime % 1000).substring(1));
                resultForm.append("\nNew high score!\n");
                resultForm.append(nameField);
                resultForm.addCommand(saveNameCommand);
                resultForm.setCommandListener(this);
                ignoreInput = false;
                // The alert is shown for its 3000 ms timeout and then gives way to the form.
                display.setCurrent(alert, resultForm);
            } else if (game.level == 5) {
                clearForm(resultForm);
                //show congratulations and return to menu
                try {
                    resultForm.append(Image.createImage("/n_gamewon.png"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                resultForm.append("\nYou have completed all levels of Heikki Sorsa Boardercross!\n");
                resultForm.addCommand(continueCommand);
                resultForm.setCommandListener(this);
                ignoreInput = false;
                display.setCurrent(alert, resultForm);
            } else if (unlockedNext) {
                //Show unlock results and write level to file
                game.saveLevel(++game.unlockedLevels);

                //Once the test for this level is passed, next level becomes available
                clearForm(resultForm);
                try {
                    if (game.unlockedLevels > 4) {
                        resultForm.append(Image.createImage("/n_crs6avail.png"));
                    } else if (game.unlockedLevels > 3) {
                        resultForm.append(Image.createImage("/n_crs5avail.png"));
                    } else if (game.unlockedLevels > 2) {
                        resultForm.append(Image.createImage("/n_crs4avail.png"));
                    } else if (game.unlockedLevels > 1) {
                        resultForm.append(Image.createImage("/n_crs3avail.png"));
                    } else {
                        resultForm.append(Image.createImage("/n_crs2avail.png"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (game.unlockedLevels > 4) {
                    resultForm.append(labels[26]);
                } else if (game.unlockedLevels > 3) {
                    resultForm.append(labels[25]);
                } else if (game.unlockedLevels > 2) {
                    resultForm.append(labels[24]);
                } else if (game.unlockedLevels > 1) {
                    resultForm.append(labels[23]);
                } else {
                    resultForm.append(labels[22]);
                }
                resultForm.addCommand(continueCommand);
                resultForm.setCommandListener(this);
                ignoreInput = false;
                display.setCurrent(alert, resultForm);
            } else {
                //Return to the level menu
                if (game != null) {
                    game.running = false;
                }
                menuCanvas.start();
                menuCanvas.goBack();
                ignoreInput = false;
                display.setCurrent(alert, menuCanvas);
            }
        } else { //Fail == return to level menu only without any tests
            // A failed race gets the same return path as an unremarkable pass, but with a
            // different closing line and no score handling.
            buffer.append("\nBetter luck next time!\n");
            alert.setString(buffer.toString());
            if (game != null) {
                game.running = false;
            }
            menuCanvas.start();
            menuCanvas.goBack();
            ignoreInput = false;
            display.setCurrent(alert, menuCanvas);
        }
    }

    /**
     * itemIndex is a menuTable row. Listed rows that need no action break and give false, and
     * unlisted rows give true.
     */
    public boolean handleValueChange(byte itemIndex, byte oldValue, byte newValue) {
        //handles a selected menu entry; returns true if the id is not handled here
        switch (itemIndex) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                break;
            // Row 3 is the main menu's Exit row.
            case 3: { //Exit
                this.notifyDestroyed();
                break;
            }
            // Rows 14 and 15 are the Options rows for Help and About; both pause the menu and show
            // text on the message form, with a back command that returns to the main menu.
            case 14: { //Help
                menuCanvas.pause();
                clearForm(messageForm);
                messageForm.setTitle(labels[13]);
                messageForm.append(labels[38]);
                messageForm.addCommand(backToOptionsCommand);
                ignoreInput = false;
                display.setCurrent(messageForm);
                break;
            }
            case 15: { //About
                menuCanvas.pause();
                clearForm(messageForm);
                messageForm.setTitle(labels[14]);
                messageForm.append(versionInfo);
                messageForm.addCommand(backToOptionsCommand);
                ignoreInput = false;
                display.setCurrent(messageForm);
                break;
            }
            // Rows 17 to 22 are the Times course rows; each maps to a score slot from 0 to 5, and
            // row 17 falls to the default branch as slot 0.
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: { //show high scores
                menuCanvas.pause();
                StringBuffer buffer = new StringBuffer();
                clearForm(messageForm);
                String tv;
                int slot;
                switch (itemIndex) {
                    case 18: {
                        messageForm.setTitle(labels[28]);
                        slot = 1;
                        break;
                    }
                    case 19: {
                        messageForm.setTitle(labels[29]);
                        slot = 2;
                        break;
                    }
                    case 20: {
                        messageForm.setTitle(labels[30]);
                        slot = 3;
                        break;
                    }
                    case 21: {
                        messageForm.setTitle(labels[31]);
                        slot = 4;
                        break;
                    }
                    case 22: {
                        messageForm.setTitle(labels[32]);
                        slot = 5;
                        break;
                    }
                    default: {
                        messageForm.setTitle(labels[27]);
                        slot = 0;
                        break;
                    }
                }
                // loadScores fills game.scores and game.playerNames for the slot; only the first
                // four entries are listed.
                game.loadScores(slot);
                tv = String.valueOf(game.scores[0]);
                // Scores are milliseconds, and the decimal point goes after the first three digits
                // for 100000 and above, or after the first two otherwise: 123456 gives 123.456 and
                // 67432 gives 67.432. This only reads correctly for values from 10000 to 999999.
                if (game.scores[0] >= 100000) {
                    buffer.append(tv.substring(0, 3));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(3, tv.length()));
                } else {
                    buffer.append(tv.substring(0, 2));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(2, tv.length()));
                }
                buffer.append(" : ");
                buffer.append(game.playerNames[0]);
                buffer.append("\n");
                messageForm.append(buffer.toString());
                buffer.setLength(0);
                tv = String.valueOf(game.scores[1]);
                if (game.scores[1] >= 100000) {
                    buffer.append(tv.substring(0, 3));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(3, tv.length()));
                } else {
                    buffer.append(tv.substring(0, 2));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(2, tv.length()));
                }
                buffer.append(" : ");
                buffer.append(game.playerNames[1]);
                buffer.append("\n");
                messageForm.append(buffer.toString());
                buffer.setLength(0);
                tv = String.valueOf(game.scores[2]);
                if (game.scores[2] >= 100000) {
                    buffer.append(tv.substring(0, 3));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(3, tv.length()));
                } else {
                    buffer.append(tv.substring(0, 2));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(2, tv.length()));
                }
                buffer.append(" : ");
                buffer.append(game.playerNames[2]);
                buffer.append("\n");
                messageForm.append(buffer.toString());
                buffer.setLength(0);
                tv = String.valueOf(game.scores[3]);
                if (game.scores[3] >= 100000) {
                    buffer.append(tv.substring(0, 3));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(3, tv.length()));
                } else {
                    buffer.append(tv.substring(0, 2));
                    buffer.append(labels[20]);
                    buffer.append(tv.substring(2, tv.length()));
                }
                buffer.append(" : ");
                buffer.append(game.playerNames[3]);
                buffer.append("\n");
                messageForm.append(buffer.toString());
                buffer = null;
                tv = null;
                messageForm.addCommand(okCommand);
                messageForm.addCommand(backToOptionsCommand);
                ignoreInput = false;
                display.setCurrent(messageForm);
                break;
            }
            // Rows 24 to 26 are the board choices for the first course; the first two rows set the
            // same flags, and only the third (Downhill) turns repeat off and downhillBoard on.
            case 24:
            case 25:
            case 26: {
                switch (itemIndex) {
                    case 24: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 25: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 26: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                // The order matters: the board flags are set first, then the menu pauses, the
                // level loads, the game screen shows, music starts if enabled and the loop starts
                // last.
                menuCanvas.pause();
                game.startLevel(0);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            // Each later three-row group (28 to 30, 32 to 34, 36 to 38, 40 to 42, 44 to 46)
            // repeats the same steps for course 1 to 5, matching the board rows that follow each
            // course title in menuTable.
            case 28:
            case 29:
            case 30: {
                switch (itemIndex) {
                    case 28: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 29: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 30: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                menuCanvas.pause();
                game.startLevel(1);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            case 32:
            case 33:
            case 34: {
                switch (itemIndex) {
                    case 32: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 33: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 34: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                menuCanvas.pause();
                game.startLevel(2);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            case 36:
            case 37:
            case 38: {
                switch (itemIndex) {
                    case 36: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 37: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 38: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                menuCanvas.pause();
                game.startLevel(3);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            case 40:
            case 41:
            case 42: {
                switch (itemIndex) {
                    case 40: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 41: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 42: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                menuCanvas.pause();
                game.startLevel(4);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            case 44:
            case 45:
            case 46: {
                switch (itemIndex) {
                    case 44: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 45: {
                        game.canRepeat = true;
                        game.downhillBoard = false;
                        break;
                    }
                    case 46: {
                        game.canRepeat = false;
                        game.downhillBoard = true;
                        break;
                    }
                }
                menuCanvas.pause();
                game.startLevel(5);
                ignoreInput = false;
                display.setCurrent(game);
                if (game.soundOn == true) {
                    game.musicSound.play(1);
                }
                System.gc();
                game.startLoop();
                break;
            }
            // Any row not listed, such as the title rows of the board groups, reports that it was
            // not handled.
            default: return true;
        }
        return false;
    }

    /**
     * id must be a valid index into labels; menuTable's first column supplies these.
     */
    public String getItemName(int id) {
        return labels[id];
    }

    /**
     * Only the Sound row (13) has value text. After the first call, each call toggles the sound,
     * saves it through SoundSettings and returns the new state, so calling it only to redraw would
     * also flip the setting.
     */
    public String getValueText(int id, int index) {
        if (id == 13) {
            //the first call only reports the current sound state
            if (firstSoundToggle)
            {
                firstSoundToggle = false;
                if (game.soundOn == true) {
                    return labels[33];
                } else {
                    return labels[34];
                }
            } else {
                if (game.soundOn == true) {
                    game.soundOn = false;
                    SoundSettings.setSoundOn(false);
                    return labels[34];
                } else {
                    game.soundOn = true;
                    SoundSettings.setSoundOn(true);
                    return labels[33];
                }
            }
        }
        return null;
    }

    /**
     * No menu row has a value image, so this always returns null.
     */
    public Image getValueImage(int id, int index) {
        return null;
    }

    /**
     * The background image is loaded from the jar on every call and not cached.
     */
    public void drawBackground(Graphics g, int width, int height) {
        Image b = null;
        try {
            b = Image.createImage("/menu_bg.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.drawImage(b, 0, 0, Graphics.TOP | Graphics.LEFT);
        b = null;
    }

    /**
     * Also swaps the soft commands: the menu root (id -1) gets Exit, and any other level gets
     * Back, with both removed first so only one appears.
     */
    public boolean canEnter(int id) {
        //displays locked levels feedback
        boolean result = true;

        menuCanvas.removeCommand(exitCommand);
        menuCanvas.removeCommand(backCommand);
        if (id == -1) {
            menuCanvas.addCommand(exitCommand);
        } else {
            menuCanvas.addCommand(backCommand);
        }
        // Ids 6 to 10 are the Play rows after the first course; each needs more stored levels than
        // the last, from at least 1 for id 6 up to at least 5 for id 10. The first course and all
        // other ids always pass.
        if (id == 6) {
            // The level count is read from storage on each check and copied into the game, so
            // showRaceResult later increments the stored value.
            int high = GameScreen.readMaxLevel();
            game.unlockedLevels = high;
            if (high <= 0) {
                result = false;
                showLocked();
            }
        }
        if (id == 7) {
            int high = GameScreen.readMaxLevel();
            game.unlockedLevels = high;
            if (high <= 1) {
                result = false;
                showLocked();
            }
        }
        if (id == 8) {
            int high = GameScreen.readMaxLevel();
            game.unlockedLevels = high;
            if (high <= 2) {
                result = false;
                showLocked();
            }
        }
        if (id == 9) {
            int high = GameScreen.readMaxLevel();
            game.unlockedLevels = high;
            if (high <= 3) {
                result = false;
                showLocked();
            }
        }
        if (id == 10) {
            int high = GameScreen.readMaxLevel();
            game.unlockedLevels = high;
            if (high <= 4) {
                result = false;
                showLocked();
            }
        }
        return result;
    }

    /**
     * Its nextLevelCommand goes back to the paused menu at the same place, while the back command
     * goes to the main menu.
     */
    public void showLocked() {
        menuCanvas.pause();
        clearForm(messageForm);
        messageForm.setTitle(labels[43]);
        messageForm.append(labels[44]);
        messageForm.addCommand(nextLevelCommand);
        messageForm.addCommand(backToOptionsCommand);
        ignoreInput = false;
        display.setCurrent(messageForm);
    }

    /**
     * Loaded on every call; returns null if the image cannot be created.
     */
    public Image getCursorImage() {
        Image c = null;
        try {
            c = Image.createImage("/pointer.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }
}
