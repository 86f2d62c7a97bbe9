/*
 * Sends invitations and chat text as SMS through the wireless messaging API. inviteContact checks
 * the number length, then either hands off to a warning screen or calls sendInvite. sendInvite
 * builds the text from screen fields or the open chat, switches screens, sends through sendSms,
 * reports the result and finishes. applyWarningToggle stores the SMS warning setting.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class InviteSender implements Runnable {

    public static void inviteContact(AppCommand cmd) {
        int minLength = Contact.getDescriptorFlag(0, 2);
	String number = cmd.handler.getFieldValue(241);
	
	// A number shorter than the minimum from the descriptor flags gets an error message with that
	// minimum appended.
	if (number.length() < minLength) {
	    MainCanvas.showError("" + MXit.getString(1039) + minLength, null);
	    return;
	}
    	// While the warning is on, action 154 takes the same command instead of sending now.
    	if (MXit.smsWarning) {
	    MenuScreen.dispatch(154, cmd);
	    return;
	}
	sendInvite(cmd.handler, true);
    }
    public static void applyWarningToggle(ChoiceGroup choice) {
    	boolean warningOn = true;

	if (choice != null) {
	    // Selecting choice 0 turns the warning off; a null choice turns it on. Settings are saved
	    // only on change.
	    warningOn = !choice.isSelected(0);
	}
	if (warningOn != MXit.smsWarning) {
	    MXit.smsWarning = warningOn;
	    MXit.saveSettings();
	}
    }
    public static void sendInvite(BaseScreen screen, final boolean popup) {
    	int err = 0;

	try {
	    String number = screen.getFieldValue(241);
	    String sms = screen.getFieldValue(441);
	    String to = number;
	    
	    // Popup invites go to the typed number; otherwise the number is the chat contact's address
	    // before '@', with '+' added if missing, so '123@x' becomes '+123'.
	    if (popup) {
		MainCanvas.instance.setScreen(122, MainCanvas.defaultScreen);
	    } else {
	    	Contact contact = (Contact) MainCanvas.chatScreen.owner;
        	int at = contact.address.indexOf("@");
	    	
	    	to = contact.address.substring(0 ,at);
	        
		if (!to.startsWith("+")) to = "+" + to;
		
		MainCanvas.instance.setScreen(122, contact.getSession());
	    }
	    // Popup invites send the typed text followed by a string resource stripped of backslashes
	    // plus the number, session id and mid=2 parameters; otherwise the chat input is sent as it
	    // is.
	    sendSms(to, popup ? 
	                (sms + " " + MXit.replace(MXit.getString(633), "\\", "")
	                + "/?r=" + number
	                + "&s=" + MXit.getSessionId()
	                + "&mid=" + "2") :
		    			MainCanvas.chatScreen.getText());
	} catch (Exception e) {
	    // Any failure shows message 1106; on success err stays 0.
	    err = 1106;
	}
	MainCanvas.showMessage(err, null, false);
	if (MainCanvas.chatScreen != null) MainCanvas.chatScreen.setText("");
	MainCanvas.instance.finish();
    }
    public static void sendSms(String to, String body) throws IOException {
        MessageConnection connection = (MessageConnection)Connector.open("sms://" + to);
	TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
	
	text.setAddress("sms://" + to);
	text.setPayloadText(body);
	
	connection.send(text);
	connection.close();
    }

    public final void run() {
    }
}
