/*
 * Full-screen dialog that offers a paid revive by SMS, sends the message, and hands control back
 * to the game scene. showPrompt sets the prompt state and shows the canvas, and keyPressed maps
 * the left and right soft keys to sending or declining. paint both draws each state and advances
 * it: it turns sendResult into success or failure, and on success or decline it changes the game
 * scene and calls returnToMenu. The charge methods keep an int in the "charge" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class RechargeCanvas extends FullCanvas
{
	Main		app;
	Display		display;
	/**
	 * True from showPrompt until returnToMenu.
	 */
	static boolean active=false;
	
	/** State values */
	byte state;
	/**
	 * 0 while no result is pending, 1 after a successful send, 2 after any exception; sendSms
	 * writes it and paint reads it and resets it to 0.
	 */
	byte sendResult=0;
	byte flag=0;
	int balance=0;
	final byte promptState=10;
	final byte failState=20;
	final byte successState=30;
	final byte rewardState=40;
	final byte sendingState=50;
	
	
	/**
	 * Fixed screen size used for all layout instead of the canvas's reported size.
	 */
	final int width = 176;
	final int height = 208;
	/**
	 * Left soft key means yes, right means no, in both the prompt and fail states.
	 */
	final byte  leftKeyCode = -6;
	final byte  rightKeyCode = -7;
	
	/** SMS text and destination number. */
	String message = " ";
	String number="5550100";
	public RechargeCanvas( Main p, Display d )
	{
		app = p;
		display = d;
		// The destination is chosen once, at construction, by comparing the current time with a
		// fixed cutoff.
		if (isAfterDate(2007,9,31))
			number= "5550199"; 
		// getAppProperty returns null for a missing property, which concatenation writes as
		// "null".
		message = "4503TJ-003-" + p.getAppProperty ("Channel") + "-25-" + p.getAppProperty ("Console") + "-1";
	}
	
	public void showPrompt () {
		state = promptState;
		active=true;
		display.setCurrent( this );
	}
	
	public void returnToMenu() {
		active=false;
		display.setCurrent (app.screen.gameScene);
	}
	
	public void paint( Graphics g )
	{
		
		
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, width, height );
		// Painting also drives transitions: successState and rewardState run their game actions
		// here, and sendingState consumes sendResult.
		switch (state) {
		case promptState:
			g.setColor(255, 255, 255);
			g.drawString("发送短信原地复活,", width/2, height/2-20, Graphics.HCENTER|Graphics.TOP);
			g.drawString("并获得1条生命,", width/2, height/2, Graphics.HCENTER|Graphics.TOP);
			g.drawString("信息费2元", width/2, height/2+20, Graphics.HCENTER|Graphics.TOP);
			
			g.drawString("是", 0, height, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", width, height, Graphics.RIGHT | Graphics.BOTTOM);
		    break;
		case failState:
			g.setColor(255, 255, 255);
			
			g.drawString("发送失败", width/2, height/2-20, Graphics.HCENTER|Graphics.TOP);
			g.drawString("继续发送?", width/2, height/2, Graphics.HCENTER|Graphics.TOP);
				
			g.drawString("是", 0, height, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", width, height, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case successState:
			g.setColor(255, 255, 255);
			g.drawString("发送成功", width/2, height/2-20, Graphics.HCENTER|Graphics.TOP);
			// Runs during this paint and switches the display back to the game scene, so the
			// success text is shown at most this once.
			grantLife ();
		    break;
		case rewardState:
			grantCoins ();
			break;
		case sendingState:
		{
			g.setColor(255, 255, 255);
			g.drawString("发送中...", width/2, height/2-20, Graphics.HCENTER|Graphics.TOP);
			
			// confirmSend calls sendSms synchronously, so sendResult is already 1 or 2 here; the
			// new state is drawn on a later paint.
			if (sendResult != 0){ // 0 means not sent yet
				if (sendResult == 1){
					state = successState;
					sendResult = 0;
				}
				else if (sendResult == 2)
				{
					state = failState; // unknown error
					sendResult = 0;
				}
			}
		    break;
		}
		// intentionally no default statement
		}
	}
	
	
	
	/**
	 * Keys are ignored in every state except prompt and fail.
	 */
	public void keyPressed( int key ){
		switch (state) {
		case promptState:
			if (key == leftKeyCode)
				confirmSend (); // yes option
			else if (key == rightKeyCode) { // no
				// Only the state changes here; grantCoins runs on the next paint.
				state = rewardState;
			}
			
			break;
		case failState:
			if (key == leftKeyCode) { // yes
				confirmSend ();
			}
			else if (key == rightKeyCode) { // no
				state = rewardState;
			}
			break;
		}
	}

	public void grantCoins () {
        
            // Sets the game scene's state code before returning to it.
            app.screen.gameScene.state=1100;
            returnToMenu ();
            return;
	}
	public void grantLife () {
        
            // Restores the hero's hp to 150 and re-enables input on the game scene.
            app.screen.gameScene.hero.curHp=150;
            app.screen.gameScene.keysEnabled=true;
       
            returnToMenu ();
	}
	public void confirmSend () {
            // Set before sending so that paint finds sendingState and reads the result.
            state = sendingState;
            sendSms (message, number);
		
	}
	public void sendSms (String message, String number) {
		// general form: "sms://+ddddddddddd"
		try {
			// A fixed country prefix goes in front of the number; an exception from open, the
			// casts or send sets sendResult to 2.
			MessageConnection clientconn = (MessageConnection)Connector.open( "sms://+86" + number );
			TextMessage cliensms = (TextMessage)clientconn.newMessage( MessageConnection.TEXT_MESSAGE );
			cliensms.setPayloadText( message );
			clientconn.send( cliensms );
			sendResult = 1;
		}
		catch( Exception ex ) {
			sendResult = 2; 
		}
	}
	
	// RMS operations
	public void saveCharge (int i) {
		try {
			// Creates the store if absent; addRecord appends, so each call adds another record.
			RecordStore rs = RecordStore.openRecordStore( "charge", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (baos);
			dos.writeInt (i);
			byte[] bytes = baos.toByteArray ();
			rs.addRecord (bytes, 0, bytes.length);
			rs.closeRecordStore ();
		}
		catch (Exception e) { ; }
	}
	public void updateCharge (int i) {
		try {
			RecordStore rs = RecordStore.openRecordStore( "charge", true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DataOutputStream dos = new DataOutputStream (baos);
			dos.writeInt (i);
			byte[] bytes = baos.toByteArray ();
			// Overwrites record ID 1; if that record does not exist the exception is swallowed and
			// nothing is stored.
			rs.setRecord (1, bytes, 0, bytes.length);
			rs.closeRecordStore ();
		}
		catch (Exception e) { ; }
	}
	public void loadCharge () {
		try {
			RecordStore rs = RecordStore.openRecordStore( "charge", false );
			// Reads the record whose ID equals the record count, which is the newest one when no
			// record has been deleted.
			byte[] bytes = rs.getRecord( rs.getNumRecords() );
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream (bais);
			// On any failure, such as a missing store, balance keeps its previous value.
			balance = dis.readInt ();
			rs.closeRecordStore();
		}
		catch( Exception e ) { ; } // no record
	}
	
	boolean hasCharge () {
		int i = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore( "charge", false );
			i = rs.getNumRecords();
			rs.closeRecordStore();
		}
		catch( Exception e ) { ; } // no record
		// A missing store leaves i at 0, so that case also returns false.
		if (i == 0)
			return false;
		return true;
	}
boolean isAfterDate(int year,int month,int date)

{

//首先获取输入日期的Calendar对象

Calendar inputCalendar = Calendar.getInstance();

//当前日期将由缺省的构造方法创建

Calendar currentCalendar = Calendar.getInstance();

//设置日历的年,月,日

inputCalendar.set(Calendar.YEAR,year);

// Calendar months are zero-based and the argument is used as given; fields not set here keep the
// current time of day.
inputCalendar.set(Calendar.MONTH,month);

inputCalendar.set(Calendar.DATE,date);

//将二个日期进行比较

if(currentCalendar.after(inputCalendar))

{

return true;

}

else

{

return false;

}

}
}
