/*
 * Background thread that every 1.1 seconds, unless paused, bumps the canvas damage counter and
 * repaints a 3-by-80 strip beside the panel; clearing running ends the loop after its current
 * sleep.
 */
package pelraro;

class RepaintTimer
  extends Thread
{
  BossCanvas canvas;
  
  boolean running;
  
  boolean paused;
  
  public RepaintTimer(BossCanvas canvas)
  {
    this.canvas = canvas;
    this.running = true;
  }
  
  public void run()
  {
    while (this.running)
    {
      try
      {
        sleep(1100L);
      }
      catch (Exception e) {}
      if (!this.paused)
      {
        this.canvas.damage += 1;
        this.canvas.repaint(this.canvas.panelX + 6, this.canvas.screenHeight - 107, 3, 80);
      }
    }
  }
}
