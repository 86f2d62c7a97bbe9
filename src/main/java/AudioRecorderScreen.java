/*
 * Records microphone audio as AMR through one shared screen. A stop with send turns the captured
 * bytes into a named media resource, shown on a second form for preview, renaming, optional
 * sharing and upload. startTime doubles as the capture flag: -1 means idle, so startCapture and
 * stopCapture each act only in the matching state. Commands from both forms arrive in handleEvent,
 * which acts by code. A preview keeps its player so muteVolume can silence it once per playback.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioRecorderScreen extends MenuScreen implements EventHandler
{
  public static AudioRecorderScreen instance;
  FormItem timeLabel;
  private FormItem recordButton;
  private FormItem stopButton;
  private FormItem statusLabel;
  long startTime = -1L;
  private AudioRecorder recorder = null; private MediaResource recording;
  private MenuScreen sendForm;
  /**
   * player is the one started by the last successful preview; muteRequested is set by that preview
   * and muted once muteVolume has silenced it, with the prior level kept in savedVolume.
   */
  Object player;     int savedVolume; boolean muteRequested; boolean muted;

  private AudioRecorderScreen( BaseScreen parent )
  {
      super( parent, 35, 78 );
      this.commandListener = this;
      this.parent = parent;
      this.statusLabel = addField( 407 );
      this.statusLabel.setFlag( true, 16 );

      this.timeLabel = addLabel( new StringBuffer().append( "00:00/00:" ).append( Long.toString( 60L ) ).toString() );
      this.timeLabel.parent = this.statusLabel;
      this.timeLabel.setFocusable( false );

      (this.recordButton = addButton( 408, (short)76 )).icon = 2; this.recordButton.parent = this;
      (this.stopButton = addButton( 409, (short)77 )).icon = 28; this.stopButton.parent = this;
  }

  public static void showRecorder() {
      MainCanvas.instance.show( instance );
  }

  public static void openRecorder( AppCommand command ) {
    // Without audio capture support the call does nothing at all.
    if ( MXit.audioCaptureSupported )
    {
      if ( instance == null ) { instance = new AudioRecorderScreen( command.handler ); }
      instance.setParent( command.handler );
      // State and the time label are reset on every open so a reused screen starts from zero.
      instance.reset();        instance.startTime = -1L;         instance.timeLabel.setText( new StringBuffer().append( "00:00/00:" ).append( Long.toString( 60L ) ).toString() );

      if ( instance.startCapture() )
      {
        AppCommand.post( AppCommand.recordStarted, MainCanvas.instance ); }
    }
  }

    private boolean startCapture()   {
      if ( this.startTime == -1L )
      {
        String locator = "capture://audio?encoding=audio/amr";
        try {
          // A failed first start closes that player and retries once with a new recorder; a
          // failure creating either recorder or in the retry shows alert 1122 and returns false
          // with startTime still -1.
          this.recorder = new AudioRecorder( locator );       try {
            this.recorder.startRecording();     } catch ( Exception e ) {
            this.recorder.player.close(); this.recorder = new AudioRecorder( locator ); this.recorder.startRecording(); }
        } catch ( Exception e ) {
          MainCanvas.showAlert( 1122, this.parent, false );
          return false;
        }     this.startTime = System.currentTimeMillis();
        this.recordButton.setDirty( false );
        this.stopButton.setDirty( true );       showItem( this.stopButton );
        this.statusLabel.setLabelKey( 443 ); }
      return true; }

    void stopCapture(boolean send)   {
      if ( this.startTime != -1L )
      {
        this.startTime = -1L;
        this.recordButton.setDirty( true ); this.stopButton.setDirty( false );        showItem( this.recordButton ); this.statusLabel.setLabelKey( 407 );
        // Commit finalises the recorded data before the stream is read; it and the player teardown
        // are wrapped separately so one failing does not skip the other or the send path.
        try { this.recorder.recordControl.commit(); } catch ( Throwable t ) {}
        try { this.recorder.player.stop(); this.recorder.player.deallocate(); this.recorder.player.close(); } catch ( Throwable t ) {}
        if ( send )
        {
            byte[] buffer = this.recorder.recordStream.toByteArray();
            // An empty capture shows the same alert as a failed start and no send form is built.
            if ( buffer == null || buffer.length == 0 )       {
              MainCanvas.showAlert( 1122, this.parent, false ); return; }     this.recording = new MediaResource( buffer );
            // The name joins string 415, the recording number and the extension for the resource's
            // MIME type; the counter is then bumped and saved.
            this.recording.parent = MainCanvas.session;        this.recording.fileName = new StringBuffer().append( MXit.getString( 415 ) ).append( MXit.recordingNumber() ).append( MediaResource.getExtensionByMime( this.recording.mimeType ) ).toString();
            this.recording.style = 1025;
            MXit.recordingCount++;
            MXit.saveSettings(); MediaResource resource = this.recording;
            // A fresh form is built on every send; its listener is the shared instance, so its
            // commands come back to handleEvent.
            this.sendForm = new MenuScreen( this.parent, MXit.getString( 445 ), 0, 79 );
            this.sendForm.setCommandListener( instance );
            this.sendForm.addCommand( AppCommand.disconnect );
            this.sendForm.addTextItem( 413, MXit.truncate( resource.fileName, 32 ), 32, MXit.textConstraints() );
            FormItem item = this.sendForm.addLabel( MXit.getString( 379 ) );
            item.setFlag( true, 16 );
            this.sendForm.addText( new StringBuffer().append( resource.getSize() ).append( MXit.getString( 357 ) ).toString() );      Contact shareContact;
            // Check box 328 appears only if a contact of type 8192 exists, is not the session
            // object itself and, when the session is the self entry, has a name other than its
            // nick.
            if ( (shareContact = Contact.findFirstByType( 8192 )) != null && (!resource.parent.isSelfEntry() || !shareContact.name.equals( resource.parent.nick )) && resource.parent != shareContact )
            {
              (item = this.sendForm.addCheckItem( 328 )).parent = this.sendForm;         item.setChecked( false );
            }      this.sendForm.addCommand( AppCommand.pause );       this.sendForm.addCommand( AppCommand.resume );    this.sendForm.addCommand( AppCommand.cancel );      this.sendForm.removeCommand( AppCommand.exit );
            MainCanvas.instance.show( this.sendForm );
        }
      }
    }

    public final void handleEvent( AppCommand command )   {
      FormItem item;
      // 55 abandons capture and returns to the parent, 76 and 77 are the record and stop buttons,
      // 80 uploads, 78 previews, 97 hands the recording on, 5 and 79 mute any preview.
      switch ( command.code ) {
      case 55:
        stopCapture( false );        MainCanvas.instance.show( this.parent );
        return;
      case 76:
        startCapture();
        return;
      case 77:
        stopCapture( true );
        break;
        case 5:
        muteVolume(); MainCanvas.instance.show( this );
        break;
      case 80:
        muteVolume();
        try
        {
          if ( this.recording != null )
            this.recording.fileName = this.sendForm.getItemLabel( 413 );
          if ( (item = this.sendForm.findItemById( 328 )) != null )
            this.recording.dirty = item.isChecked();
          // Only a true upload request returns to the parent; a false result or an exception
          // leaves the send form showing.
          if ( ChatSession.sendUploadRequest( this.recording ) )       MainCanvas.instance.show( this.parent ); } catch ( Exception e ) {}
        return;
      case 79:
        muteVolume();
        return;
      // Retry replaces disconnect; when playback starts its player is kept and muting armed, and
      // the form is shown either way.
      case 78:  this.sendForm.removeCommand( AppCommand.disconnect );    this.sendForm.addCommand( AppCommand.retry );     if ( MXit.playMedia( this.recording ) )       {
        this.player = MXit.mediaPlayer;      this.muteRequested = true; this.muted = false; }
        MainCanvas.instance.show( this.sendForm );        return;
      case 97:
        item = this.sendForm.findItemById( 413 );        if ( this.recording != null && item != null ) {
          this.recording.fileName = item.getText(); }     command.data = this.recording;        MenuScreen.dispatch( 97, command );
        return; }
    }

  private final void muteVolume()
  {
    // The level is saved before muting and zeroing. Once muted, later calls do nothing until the next playback.
    if ( this.muteRequested && !this.muted )
    {
      // Without a VolumeControl savedVolume keeps its old value, but mute and zero volume are
      // still applied.
      VolumeControl vc = (VolumeControl)( (Player)this.player ).getControl( "VolumeControl" ); if ( vc != null ) this.savedVolume = vc.getLevel(); MXit.setMuted( this.player, true );
      MXit.setVolume( this.player, 0 ); this.muted = true;
    }
  }

  protected final void onEventArgs( AppCommand command, FormItem item )
  {
    // Any other form event first ends an active capture without sending.
    stopCapture( false );
    super.onEventArgs( command, item );
  }
}
