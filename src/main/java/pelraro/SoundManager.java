/*
 * Holds six Nokia Sound clips built from the given byte arrays, indexed 0 to 5, and plays the
 * chosen one once, restarting it if it is already playing.
 */
package pelraro;

import com.nokia.mid.sound.Sound;

class SoundManager
{
  Sound sound0;
  Sound sound1;
  Sound sound2;
  Sound sound3;
  Sound sound4;
  Sound sound5;
  
  /**
   * Expects at least six arrays, else ArrayIndexOutOfBoundsException; each clip is created and
   * then initialised with the same data and type 1.
   */
  public SoundManager(byte[][] tunes)
  {
    this.sound0 = new Sound(tunes[0], 1);
    this.sound0.init(tunes[0], 1);
    this.sound1 = new Sound(tunes[1], 1);
    this.sound1.init(tunes[1], 1);
    this.sound2 = new Sound(tunes[2], 1);
    this.sound2.init(tunes[2], 1);
    this.sound3 = new Sound(tunes[3], 1);
    this.sound3.init(tunes[3], 1);
    this.sound4 = new Sound(tunes[4], 1);
    this.sound4.init(tunes[4], 1);
    this.sound5 = new Sound(tunes[5], 1);
    this.sound5.init(tunes[5], 1);
  }
  
  public void play(int index)
  {
    // Indexes outside 0 to 5 do nothing, and argument or state errors from the sound calls are
    // silently ignored.
    try
    {
      switch (index)
      {
      case 0: 
        this.sound0.stop();
        this.sound0.play(1);
        break;
      case 1: 
        this.sound1.stop();
        this.sound1.play(1);
        break;
      case 2: 
        this.sound2.stop();
        this.sound2.play(1);
        break;
      case 3: 
        this.sound3.stop();
        this.sound3.play(1);
        break;
      case 4: 
        this.sound4.stop();
        this.sound4.play(1);
        break;
      case 5: 
        this.sound5.stop();
        this.sound5.play(1);
        break;
      }
    }
    catch (IllegalArgumentException e) {}catch (IllegalStateException e) {}
  }
}
