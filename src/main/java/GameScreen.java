/*
 * A full-screen game canvas that draws queued content, reads keys into shared fields, plays tone
 * sounds, vibrates and shows a progress bar. Callers queue work (clear colour, centred image,
 * message, progress) and request a repaint. paint then runs updateFrame, which draws the queued
 * items, the HUD and, on request, the menu, and finally the progress bar on top. The drawing
 * helpers use the Graphics saved by the latest paint, so they belong inside that cycle. Key
 * handlers decode each press into softKey, moveX, moveY and digit for the game logic to poll.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Canvas con m\u00e9todos \u00fatiles para dibujar im\u00e1genes y texto, reproducir sonidos,
* hacer vibrar el tel\u00e9fono y mostrar una barra de progreso.
*/
public class GameScreen extends FullCanvas {

  Game logic;
  Graphics graphics;
  /**
   * Decoded state of the key held down: softKey is -1 for the left soft key, 1 for the right one
   * and 2 for fire or 5; moveX/moveY are -1, 0 or 1.
   */
  int softKey, moveX, moveY, digit, keyCode;
  String message;
  int messageX, messageY, messageColor, messageAlign;
  boolean messagePending = false;
  /**
   * Text area that drawLines aligns and offsets against; it starts as the whole screen.
   */
  int offsetX = 0, offsetY = 0, textWidth = getWidth(), textHeight = getHeight();

  /**
   * Bit fields packed into one anAlign value: bits 0-3 alignment, 4-7 style, 8-11 size, 0x1000
   * outline. For example, SIZE_MEDIUM_FLAG | STYLE_BOLD_FLAG | ALIGN_HCENTER is 256 + 16 + 2 =
   * 274.
   */
  static final int SIZE_SMALL_FLAG = 0, STYLE_BOLD_FLAG = 16, STYLE_PLAIN_FLAG = 0, SIZE_MEDIUM_FLAG = 256, SIZE_LARGE_FLAG = 512, ALIGN_LEFT = 0, ALIGN_RIGHT = 1, ALIGN_HCENTER = 2, ALIGN_TOP = 0, ALIGN_BOTTOM = 4, ALIGN_VCENTER = 8, OUTLINE_FLAG = 0x1000;
  int width = getWidth(), height = getHeight();
  int clearColor;
  boolean clearPending = false;
  Image pendingImage;
  /**
   * Gate for paint; only requested repaints draw anything.
   */
  boolean needsRepaint = true;

  /**
   * Hex tone data that loadSounds turns into bytes with hexToBytes and then drops.
   */
  String[] soundData = {
    "024A3A793585A5B881D1A195B5957D1909240400D924A23049C8288C09408C09409C08C09C0A408C0A40AC08C0AC0B20831246059069A4E041852065059069A4E041846065059069A4E041852065059069A4E04185206285E85A85685284E84A8468610A30C26C20C288498428C309B0830A2124E04604184E04A04185204E04185605204185A05604185A062041845259069A4E041852065059069A4E04185206504504D85984184D8458598A2C8000",
    "024A3A65B195D995B17D19092404002924A23149C8A88C49448C49449C48C49C4A448C4A44AC48C4AC4B2000",
    "024A3A6589D5C9B1857D19092404000F285985985186225904D800",
    "024A3A44CC04001322428823421423421423422400",
    "024A3A7DB585D185C881A5B9BD8D95B9D1957C04001724A23421423449CA1AA1AA18A1AA0000"
  };
  Sound[] sounds;
  /**
   * Index into sounds of the tune started last, or -1 when none.
   */
  int playingSound = -1;

  /**
   * progressMax divides in paintProgress, so it must be nonzero while the bar is visible.
   */
  int barX, barY, barWidth, barHeight, progress, progressMax;
  boolean progressVisible = false;
  /**
   * A value of exactly 1 skips the background rectangle, so only the fill is drawn.
   */
  int progressBackground = 0x00FFFFFF; // blanco
  // Dibuja el relleno que indica el progreso con el color siguiente
  int fillColor = 0x00AA0000; // rojo
  int spareCounter;
  boolean spareFlag = false;
  int[] spareSlots;
  byte[] spareBytes;

  String[] errorMessages = {
    "- ERROR -",
    " ",
    "- Si es la primera vez que ejecuta esta aplicaci\u00F3n, aseg\u00FArese de tener activado el acceso a la red.",
    " ",
    "- Posible problema de cobertura GPRS. Int\u00E9ntelo de nuevo m\u00E1s tarde."
  };

  public GameScreen(Game aGame) {
    super();
    logic = aGame;
    // Sets the flag so the first paint draws queued content.
    requestRepaint();
  }

  // Se llama cuando se repinta el contenido de este GameScreen
  public void paint(Graphics aGraphics) {
    // Paints the system issues without the flag draw nothing.
    if (needsRepaint) {
      needsRepaint = false;
      // Saved for the helpers that updateFrame calls.
      graphics = aGraphics;
      updateFrame();
      // Painted last so the bar lies over the frame.
      paintProgress(graphics);
    }
  }
  
  public void forceRepaint() {
    needsRepaint = true;
    repaint();
    // serviceRepaints blocks until paint has run, so the frame is drawn on return.
    serviceRepaints();
  }
  
  /**************************
  * EVENTOS DE TECLADO
  */
  public void keyPressed(int aKeyCode) {
    // All decoded state is reset first, so only this key's effect remains.
    softKey = 0;
    moveX = moveY = 0;
    digit = 0;
    keyCode = aKeyCode;
    switch (getGameAction(aKeyCode)) {
      case FIRE :
        softKey = 2;
        break;
      case LEFT :
        moveX = -1;
        break;
      case RIGHT :
        moveX = 1;
        break;
      case UP :
        moveY = -1;
        break;
      case DOWN :
        moveY = 1;
        break;
    }
    // Raw codes are checked after game actions and can override them. Number keys form a keypad: 1
    // gives moveX -1 and moveY -1, 5 acts as fire, and 0 gives digit 10 so that 0 can mean no key.
    switch (aKeyCode) {
      case KEY_NUM1 :
        digit = 1;
        moveX = -1;
        moveY = -1;
        break;
      case KEY_NUM2 :
        digit = 2;
        moveY = -1;
        break;
      case KEY_NUM3 :
        digit = 3;
        moveX = 1;
        moveY = -1;
        break;
      case KEY_NUM4 :
        digit = 4;
        moveX = -1;
        break;
      case KEY_NUM5 :
        digit = 5;
        softKey = 2;
        break;
      case KEY_NUM6 :
        digit = 6;
        moveX = 1;
        break;
      case KEY_NUM7 :
        digit = 7;
        moveX = -1;
        moveY = 1;
        break;
      case KEY_NUM8 :
        digit = 8;
        moveY = 1;
        break;
      case KEY_NUM9 :
        digit = 9;
        moveX = 1;
        moveY = 1;
        break;
      case KEY_NUM0 :
        digit = 10;
        break;
      case KEY_POUND :
        digit = KEY_POUND;
        break;
      case KEY_STAR :
        digit = KEY_STAR;
        break;
      case KEY_SOFTKEY2 :
        softKey = 1;
        break;
      case KEY_SOFTKEY1 :
        softKey = -1;
        break;
    }
  }

  public void keyReleased(int aKeyCode) {
    // Clears everything, so a held state lasts only until release.
    softKey = 0;
    moveX = moveY = 0;
    digit = 0;
    keyCode = 0;
  }

  // Se llama cuando el canvas se muestra en pantalla
  public void showNotify() {
    // Shown again, so the game loop resumes.
    logic.paused = false;
  }

    // Se llama cuando el canvas se oculta
  public void hideNotify() {
    logic.paused = true;
  }

  public void drawImageCentered(Image anImage) {
    // On a 176-pixel-wide screen with a 100-wide image, x is (176 - 100) / 2 = 38.
    drawRegion(anImage, 0, 0, anImage.getWidth(), anImage.getHeight(), (width - anImage.getWidth()) / 2, (height - anImage.getHeight()) / 2);
  }

  public void drawImage(Image anImage, int x, int y) {
    drawRegion(anImage, 0, 0, anImage.getWidth(), anImage.getHeight(), x, y);
  }

  public void drawImageOn(Graphics graphics, Image anImage, int sx, int sy, int sw, int sh, int x, int y) {
    // Clipping to the destination rectangle and shifting the image by (sx, sy) puts only the
    // source region at (x, y).
    graphics.setClip(x, y, sw, sh);
    graphics.drawImage(anImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
  }

  public void drawRegion(Image anImage, int sx, int sy, int sw, int sh, int x, int y) {
    // Draws that start past the right or bottom edge are skipped; negative positions are still
    // drawn.
    if (x < width && y < height) {
      graphics.setClip(x, y, sw, sh);
      graphics.drawImage(anImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void drawImageRegion(Image anImage, int sx, int sy, int sw, int sh, int xc, int yc, int x, int y, int w, int h) {
    // Clips to the window at (x, y, w, h), then narrows the clip to the sub-rectangle placed at
    // (xc, yc) inside it.
    graphics.setClip(x, y, w, h);
    graphics.clipRect(xc + x, yc + y, sw, sh);
    graphics.drawImage(anImage, xc + x - sx, yc + y - sy, Graphics.TOP | Graphics.LEFT);
  }
  
  public void fillScreen(int aColor) {
    // The clip is reset because the other helpers leave it narrowed.
    graphics.setClip(0, 0, width, height);
    graphics.setColor(aColor);
    graphics.fillRect(0, 0, width, height);
  }

  public void setClearColor(int aColor) {
    clearColor = aColor;
    // Applied on the next updateFrame, before any image or text.
    clearPending = true;
  }

  public Image loadImage(String aFileName) {
    // Collects garbage before and after decoding to free memory; returns null when the file cannot
    // be read, so callers must check.
    System.gc();
    Image anImage = null;
    try {
      anImage = Image.createImage(aFileName);
    } catch (IOException e) {
      System.out.println("Error leyendo PNG: " + aFileName);
    }
    System.gc();
    return anImage;
  }

    public void resetView() {
    offsetX = offsetY = 0;
    textWidth = width;
    textHeight = height;
  }

  public void setTextArea(int x, int y, int w, int h) {
    offsetX = x;
    offsetY = y;
    textWidth = w;
    textHeight = h;
  }

  public void setMessage(String aMessage, int x, int y, int aColor, int anAlign) {
    message = aMessage;
    messageX = x;
    messageY = y;
    messageColor = aColor;
    messageAlign = anAlign;
    // Drawn and cleared by the next updateFrame.
    messagePending = true;
  }

  public void showMessage() {
    drawString(message, messageX, messageY, messageColor, messageAlign);
  }

  public void drawString(String aMessage, int x, int y, int aColor, int anAlign) {
    // Wraps to the current text area width; drawText wraps to a given width instead. Zero style
    // bits give plain, any others bold; size bits 0 give small, 256 medium, anything else large.
    drawLines(wrapText(aMessage, textWidth, Font.getFont(Font.FACE_PROPORTIONAL, (anAlign & 0x00F0) == STYLE_PLAIN_FLAG ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (anAlign & 0x0F00) == SIZE_SMALL_FLAG ? Font.SIZE_SMALL : ((anAlign & 0x0F00) == SIZE_MEDIUM_FLAG ? Font.SIZE_MEDIUM : Font.SIZE_LARGE))), x, y, aColor, anAlign);
  }
  
  public void drawText(String aMessage, int x, int y, int aWidth, int aColor, int anAlign) {
    drawLines(wrapText(aMessage, aWidth, Font.getFont(Font.FACE_PROPORTIONAL, (anAlign & 0x00F0) == STYLE_PLAIN_FLAG ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (anAlign & 0x0F00) == SIZE_SMALL_FLAG ? Font.SIZE_SMALL : ((anAlign & 0x0F00) == SIZE_MEDIUM_FLAG ? Font.SIZE_MEDIUM : Font.SIZE_LARGE))), x, y, aColor, anAlign);
  }

  // Los parametros X e Y son iniciales
  public void drawLines(String[] lines, int x, int y, int aColor, int anAlign) {
    Font aFont = Font.getFont(Font.FACE_PROPORTIONAL, (anAlign & 0x00F0) == STYLE_PLAIN_FLAG ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
      (anAlign & 0x0F00) == SIZE_SMALL_FLAG ? Font.SIZE_SMALL : ((anAlign & 0x0F00) == SIZE_MEDIUM_FLAG ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
    graphics.setFont(aFont);
    // Alignment is relative to textHeight, and centre wins if both bits are set. With textHeight
    // 208, a 16-pixel font and 3 lines, y grows by (208 - 48) / 2 = 80.
    if ((anAlign & ALIGN_VCENTER) != 0) {
      y += (textHeight - aFont.getHeight() * lines.length) / 2;
    } else if ((anAlign & ALIGN_BOTTOM) != 0) {
      y += textHeight - aFont.getHeight() * lines.length;
    }
    // Added after alignment, so x and y are relative to the text area.
    x += offsetX;
    y += offsetY;
    for (int i = 0; i < lines.length; i++) {
      int dx = 0;
      if ((anAlign & ALIGN_HCENTER) != 0) {
        dx += (textWidth - aFont.stringWidth(lines[i])) / 2;
      } else if ((anAlign & ALIGN_RIGHT) != 0) {
        dx += textWidth - aFont.stringWidth(lines[i]);
      }
      int dy = i * aFont.getHeight();
      // The outline is four black copies shifted one pixel diagonally, with the coloured text
      // drawn over them.
      if ((anAlign & OUTLINE_FLAG) != 0) {
        graphics.setColor(0);
        graphics.drawString(lines[i], x - 1 + dx, y - 1 + dy, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(lines[i], x + 1 + dx, y - 1 + dy, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(lines[i], x - 1 + dx, y + 1 + dy, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(lines[i], x + 1 + dx, y + 1 + dy, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setColor(aColor);
      graphics.drawString(lines[i], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Divide el texto aMessage en lineas, cortando en espacios y saltos de linea,
  // teniendo en cuenta el ancho aWidth.
 public  String[] wrapText(String aMessage, int aWidth, Font aFont) {
    int w, c;
    int i = 0, j = 0, k = 0;
    int ix = 0;
    int[] pos = new int[512];
    while(j < aMessage.length()) {
      for (w = 0, i = k; w < aWidth; w += aFont.charWidth((char)c)) {
        if (i == aMessage.length()) {
          j = i;
          break;
        }
        c = aMessage.charAt(i++);
        if (c == '\n') {
          j = i - 1;
          break;
        } else if (c == ' ') {
          j = i - 1;
        }
      }
      // If no break was found past the line start, the line runs on to the next character below
      // '0', so a word wider than aWidth stays whole.
      if (j - k < 1) {
        for (; i < aMessage.length() && aMessage.charAt(i) >= '0';) {
          ++i;
        }
        j = i;
      }
      k = j + 1;
      pos[ix++] = j;
    }
    String[] lines = new String[ix];
    for (i = 0, j = 0, k = 0; i < lines.length; i++) {
      k = pos[i];
      lines[i] = aMessage.substring(j, k);
      j = k + 1;
    }
    return lines;
    }


    // Proporciona un mecanismo para solicitar una repintada de este GameScreen
  public void requestRepaint() {
    // Same as forceRepaint: blocks until the frame is painted.
    needsRepaint = true;
    repaint();
    serviceRepaints();
  }

 public void updateFrame() {
    if (clearPending) {
      clearPending = false;
      fillScreen(clearColor);
    }
    // The image is drawn once, then released for collection.
    if (pendingImage != null) {
      drawImageCentered(pendingImage);
      pendingImage = null;
      System.gc();
    }
    if (messagePending) {
      messagePending = false;
      showMessage();
    }
    paintHud(graphics);
    // The flag is cleared before painting, so the menu is drawn once per request.
    if (logic.redrawMenu) {
      logic.redrawMenu = false;
      paintMenu();
    }
  }

  public void paintMenu() {
    logic.paintMenu(graphics);
  }

  public void loadSounds() {
    try {
      sounds = new Sound[soundData.length];
      for (int i = 0; i < soundData.length; i++) {
        // init is called again with the same bytes. Any exception ends the loop silently, leaving
        // later entries null.
        sounds[i] = new Sound(hexToBytes(soundData[i]), Sound.FORMAT_TONE);
        sounds[i].init(hexToBytes(soundData[i]), Sound.FORMAT_TONE);
      }
    } catch (Exception e) {
    }
    // A second call finds soundData null; the exception is caught and the existing sounds stay.
    soundData = null;
  }

  public byte[] hexToBytes(String aString) {
    // Takes two characters per byte, high nibble first; only '0'-'9' and uppercase 'A'-'F' decode,
    // and the length must be even. For example, "4A" gives 4 * 16 + 10 = 74.
    byte[] bytes = new byte[aString.length() / 2];
    for (int i = 0; i < aString.length(); i += 2) {
      char first = aString.charAt(i + 1);
      int digit = first >= 0x0030 && first <= 0x0039 ? first - 0x0030 : first - 0x0041 + 0x000A;
      digit += (aString.charAt(i) >= 0x0030 && aString.charAt(i) <= 0x0039) ? (aString.charAt(i) - 0x0030) * 0x0010 : (aString.charAt(i) - 0x0041 + 0x000A) * 0x0010;
      bytes[i / 2] = (byte)digit;
    }
    return bytes;
  }

  public void playSound(int aSound, int aRepeat) {
    // The current sound stops even when music is off; in that case no new index is recorded.
    stopSound();
    if (!logic.musicOn) {
      return;
    }
    try {
      sounds[aSound].play(aRepeat);
    } catch (Exception e) {
    }
    // Recorded even if play threw, so stopSound still tries to stop it.
    playingSound = aSound;
  }

  public void stopSound() {
    if (playingSound == -1) {
      return;
    }
    try {
      sounds[playingSound].stop();
    } catch (Exception e) {
    }
    playingSound = -1;
  }

  public void onTick() {
  }

  public void vibrate(int aTime) {
    // Gated by the logic's sfxOn flag; aTime is passed on as the duration.
    if (!logic.sfxOn) {
      return;
    }
    try {
      DeviceControl.startVibra(32, aTime);
    } catch (Exception e) {
    }
  }

  /**
   * Takes width and height before position.
   */
  public void setProgressBar(int width, int height, int x, int y) {
    barX = x;
    barY = y;
    barWidth = width;
    barHeight = height;
  }

  public void hideProgress() {
    // showProgress repaints at once with a full bar (1 of 1), so that frame is the last one
    // showing the bar before it is hidden.
    showProgress(1, 1);
    progressVisible = false;
  }

  public void setProgress(int aProgress) {
    // Keeps the current total and repaints.
    showProgress(aProgress, progressMax);
  }

  public void showProgress(int aProgress, int aTotal) {
    progress = aProgress;
    progressMax = aTotal;
    progressVisible = true;
    needsRepaint = true;
    repaint();
    serviceRepaints();
  }

  // Aumenta el total del progreso
  public void extendProgressTotal(int anAmount) {
    // No repaint; the new total shows on the next progress update.
    progressMax += anAmount;
  }

  public void advanceLoad() {
    // Pre-increments, so each call moves the bar one step and repaints.
    setProgress(++progress);
  }

  public void paintProgress(Graphics aGraphics) {
    if (progressVisible) {
      // Asks the logic to redraw its scene, since the bar paints over it.
      logic.redrawScene = true;
      aGraphics.setClip(0, 0, width, height);
      aGraphics.setColor(progressBackground);
      if (progressBackground != 1) {
        aGraphics.fillRect(barX, barY, barWidth, barHeight);
      }
      aGraphics.setColor(fillColor);
      // Fill width is progress * barWidth / progressMax; for example, 3 of 12 on a 120-pixel bar
      // gives 30.
      aGraphics.fillRect(barX, barY, (progress * barWidth) / progressMax, barHeight);
    }
  }

  /**
   * Neutral defaults: no features, zero settings and empty records.
   */
  public boolean supportsFeature(String aFeature) {  return false; }
  public int getIntSetting(int aSetting) {  return 0; }
  public byte[] loadRecord(int recordID, int maxSize) {  return new byte[0]; }
  public int writeRecord(int size, byte[] bytes) {  return 0; }

  public void onInit() {}
  public void paintOverlay(Graphics g, int x, int y) {}
  public void onCleanup() {}
  public byte readByte(byte[] b, int i, int length) { return 0; }
  public byte[] readRecord(int aRecord, int aMaxSize) {  return new byte[0]; }
  public void saveRecord(int aRecord, int aSize, byte[] aData) {}
  /**
   * One frame per index; a frame that fails to load stays null.
   */
  public Image[] loadStrip(int anID, byte anAmount) {
    Image[] frames = new Image[anAmount];
    for (int i = 0; i < anAmount; i++) {
      frames[i] = loadFrame(anID, i);
    }
    return frames;
  }
  /**
   * For example, anID 3 and frame 0 load "/3/0.png".
   */
  public Image loadFrame(int anID, int aFrame) {  return loadImage("/" + anID + "/" + aFrame + ".png"); }
  public byte[] readResource(String resourceName) {  return new byte[0]; }
  public void paintHud(Graphics aGraphics) {}
  public void resetBoard(int aBoard) {}


}
