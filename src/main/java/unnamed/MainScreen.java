package unnamed;

import BradaNix.MobileChatMain;

/**
 * Main screen with a Cancel command bar, a message area, a progress bar and three labels.
 */
public final class MainScreen extends ThemedCanvas
{
  private ScrollingText messageArea = null;
  private GradientBar progressBar = null;

  public ScrollingText cancelButton;

  private ScrollingText titleLabel;
  private ScrollingText versionLabel;
  private ScrollingText copyrightLabel;

  private BoxLayout commandBar;

  public MainScreen(MobileChatMain p)
  {
     super.app = p;
     buildLayout();
  }

  private void buildLayout() 
  {
    ThemedCanvas.setColorText(0);

    commandBar = new BoxLayout(this, getWidth(), 23);
    cancelButton = new ScrollingText(this, "Cancel");
    cancelButton.setAlignment((byte) 0);
    commandBar.addChild(cancelButton, (byte) 1);

    addComponent(commandBar, (byte) 3);

    messageArea = new ScrollingText(this);
    messageArea.setMargins(5, 5, 0, 20);
    addComponent(messageArea, (byte) 3);

    progressBar = new GradientBar(this, 0, 0, getWidth()-10, 12); 
    progressBar.setMargins(5,5,0,0);
    progressBar.setColor(0xffff);
    addComponent(progressBar, (byte) 3);
    progressBar.prepare();

    titleLabel = new ScrollingText(this, "M-Messenger", 0,0,width,0);
    titleLabel.setAlignment((byte) 0);
    titleLabel.setFont(0, 1, 16);
    titleLabel.setMargins(0,0,30,0);
    addComponent(titleLabel, (byte) 2);

    versionLabel = new ScrollingText(this, "Beta Version 1.0",0,0,width,0);
    versionLabel.setAlignment((byte) 0);
    versionLabel.setFont(0, 0, 8);
    addComponent(versionLabel, (byte) 2);

    copyrightLabel = new ScrollingText(this, "Copyright@2007 Acme Ltd.",0,0);
    copyrightLabel.setAlignment((byte) 0);
    copyrightLabel.setFont(0, 0, 8);
    addComponent(copyrightLabel, (byte) 2);

    // Must run last, since applyColors uses every widget created above.
    applyColors();
  }

  private void applyColors()
  {
    progressBar.setColor(ThemedCanvas.colorMuted);
    commandBar.setColor(ThemedCanvas.colorSubtext);
    cancelButton.setColor(ThemedCanvas.colorSubtext);
    progressBar.setColor(0xffff);
    titleLabel.fillColor = ThemedCanvas.colorAlert;
    titleLabel.setColor(ThemedCanvas.colorMuted);
    versionLabel.setColor(ThemedCanvas.colorHighlight);
    copyrightLabel.setColor(ThemedCanvas.colorHighlight);
    messageArea.setColor(ThemedCanvas.colorBackground);
  }

  /**
   * Widget events are ignored on this screen, including those from the Cancel button.
   */
  public final void onWidgetEvent(final Widget w, int code, boolean overlay)
  { 
   
  } 

  /** Displays a text message in scrolling text browser. */
  public final void submitText(String text)
  {
    // Text is shown only while the progress bar is running; otherwise it is dropped.
    if( progressBar.isRunning() )
    {
      messageArea.setText(text);
      markDirty(messageArea.slot);
    }
  }

  /**
   * Starts the progress bar and sets the text without showing the message overlay.
   */
  public final void setMessage(String message)
  {
    if (progressBar != null)
      progressBar.start();
    messageArea.setText(message);
  }

  public final void stopProgress()
  {
    if (progressBar != null)
      progressBar.stop();
  }

  public final synchronized void keyPressed( int key )
  {
    switch(key)
    {
      // The right soft key stops a running progress bar before logging out; all other keys are
      // ignored.
      case -7:
          if( progressBar.isRunning() )
            stopProgress();
         super.app.ProcessLogout();
        break;
    }
  }

  public final synchronized void keyReleased(int keyCode) {}
  public final synchronized void keyRepeated(int keyCode) {}
}
