/*
 * A pay-to-revive screen for the game. show() displays an intro with a yes/no prompt, and
 * keyPressed either exits or sends a text message through sendSmsMessage. The send sets
 * sendResult, which the next paint in the sending state turns into the success or failure state.
 * Painting the success state restores the hero and returns to the game scene, and painting the
 * exit state does the same without the reward. The record-store helpers read and write an int
 * balance in the store named "charge".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsChargeCanvas extends Canvas
  {
  Main midlet; 
  Display display;
 
  /**
   * Static, so other classes can tell whether this screen is showing without holding a reference
   * to it.
   */
  static boolean active = false;
  
  
  byte state;
  /**
   * Written by sendSmsMessage and read by paint: 0 means no result yet, 1 means sent and 2 means
   * failed. paint resets it to 0 after acting on it.
   */
  byte sendResult = 0;
  byte pendingFlag = 0;
  int balance = 0;
  final byte stateIntro = 10;
  final byte stateFailed = 20;
  final byte stateSuccess = 30;
  final byte stateExit = 40;
  final byte stateSending = 50;
  final int width = 176;
  final int height = 204;
  final byte keySelect = 22;
  final byte keyLeft = 21;

  String smsBody = " ";  
  String serviceNumber = "1234567";


  
  public SmsChargeCanvas(Main midlet, Display display)
    {
    this.midlet = midlet;
    this.display = display;
        
 // after this date the long service number is used
 if(isExpired(2007, 9, 31))   
    serviceNumber = "10661234567";
        
 // For example, Channel "A" and Console "B" give "APP_ID-A-25-B-1".
 smsBody = new StringBuffer()
 .append("APP_ID-")
 .append(midlet.getAppProperty("Channel"))
 .append("-25-")
 .append(midlet.getAppProperty("Console"))
 .append("-1")
 .toString();        
    }

  public void show()
    {
    state = stateIntro;
    active = true;
    setFullScreenMode(true);
    display.setCurrent(this);
    }
    
  public void returnToMenu()
    {
    active = false;
    display.setCurrent(midlet.screen.gameScene);
    }

  
  public void paint(Graphics g)
    {
    // Clears the whole fixed-size screen to black before the current state is drawn.
    g.setColor(0);   
    g.fillRect(0,0,176,204);
    
    switch(state)
      {
      
      case stateIntro:
        g.setColor(255,255,255);
        g.drawString("发送短信原地复活,", width/2, height/2-20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("并获得1条生命,", width/2, height/2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("信息费2元", width/2, height/2+20, Graphics.HCENTER | Graphics.TOP);

        // Bottom-left label "否" (no) pairs with keyLeft, and bottom-right "是" (yes) pairs with
        // keySelect in keyPressed.
        g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);

        break;
      
     
    
      
      case stateFailed:
        g.setColor(255,255,255);
        g.drawString("发送失败", width/2, height/2-20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("继续发送?", width/2, height/2, Graphics.HCENTER | Graphics.TOP);

        g.drawString("否", 0, 204, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("是", 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
        break;
 
      
   
      
      case stateSuccess:
        g.setColor(255,255,255);
        g.drawString("发送成功", width/2, height/2-20, Graphics.HCENTER | Graphics.TOP);
        // Success is only shown for one paint, because grantReward switches the display back to
        // the game scene.
        grantReward();
        break;
    
      
      case stateSending:
        g.setColor(255,255,255);
        g.drawString("发送中...", width/2, height/2-20, Graphics.HCENTER | Graphics.TOP);
                
        // sendSmsMessage runs synchronously inside sendSms, so the result is usually already set
        // by the first paint in this state.
        if(sendResult!=0)
          {
          if(sendResult==1)
            {
            state=stateSuccess;
            sendResult = 0;
            }
          else
          if(sendResult==2)
            {
            state=stateFailed;
            sendResult = 0;
            }
          }
      break;
      
      
      
   case stateExit:
   // The exit state does its work when painted rather than in keyPressed, so the game only resumes
   // on the next paint.
   skipCharge();
   
      }
    }  

  public void keyPressed(int keyCode)
    {
    // Taking the absolute value lets key codes that a device reports as negative match the
    // positive keySelect and keyLeft constants.
    keyCode = Math.abs(keyCode);
    switch(state)
      {
      case stateIntro:
        if(keyCode==keySelect)
          sendSms();
        else if(keyCode==keyLeft) state = stateExit;
        break;
        
      case stateFailed:
        if(keyCode==keySelect)
          sendSms();
        else if(keyCode==keyLeft)
          state = stateExit;
        break;
       
             
        } 
      
    }
  
public void skipCharge()
  {
  // 1100 is a game-scene state whose meaning lies outside this class.
  midlet.screen.gameScene.state = 1100;

  returnToMenu();
  
  }
  
public void grantReward()
  {
  midlet.screen.gameScene.hero.curHp = 150;
  midlet.screen.gameScene.keysEnabled = true;
  
  
  returnToMenu();
  }
  
public void sendSms()
  { 
  state = stateSending;
  sendSmsMessage(smsBody,serviceNumber);
  } 
  
 
public void sendSmsMessage(String s,String number)
  {
  MessageConnection con;
  TextMessage txtMsg;
  try {
  con = (MessageConnection)Connector.open(new StringBuffer().append("sms://+86").append(number).toString());
  txtMsg = (TextMessage)con.newMessage("text");
  txtMsg.setPayloadText(s);
  con.send(txtMsg);
  // Reached only when send returns without throwing. Any exception from opening, building or
  // sending sets 2 instead.
  sendResult = 1;
  }
  catch (Exception x) {sendResult = 2;}
  
  }
  
  
  
public void saveBalance(int balance)
  {
  RecordStore rs;
  try
    {
    rs = RecordStore.openRecordStore("charge", true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(balance);
    byte[] data = baos.toByteArray();

    // Appends a new record on every call, so repeated saves add records rather than replacing one.
    rs.addRecord(data,0,data.length);
    rs.closeRecordStore();
    }
  catch (Exception e) {}  
  }

public void updateBalance(int balance)
  {
  RecordStore rs;
  try {  
    rs = RecordStore.openRecordStore("charge", true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(balance);
    byte[] data = baos.toByteArray();        

    // Overwrites record ID 1. If that record does not exist, the exception is swallowed and
    // nothing is stored.
    rs.setRecord(1, data,0,data.length);
    rs.closeRecordStore();

      }
    catch (Exception e) {}  
  
  }

public void loadBalance()
  {
  RecordStore rs;
  try {    
    rs = RecordStore.openRecordStore("charge", false);
    // Uses the record count as the record ID, which reads the newest record only while no records
    // have been deleted.
    ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(rs.getNumRecords()));
    DataInputStream dis = new DataInputStream(bais);
    balance = dis.readInt();
      
    rs.closeRecordStore();
      }
    catch (Exception e) {}    
  }
  
boolean hasRecords()
  {
  RecordStore rs;
  int numRecords = 0;
  try {  
  rs = RecordStore.openRecordStore("charge", false);
  numRecords = rs.getNumRecords();
  rs.closeRecordStore();
      }
  catch (Exception e) {}
  // A missing store throws before numRecords is set, so it reports false just like an empty store.
  if(numRecords == 0) return false;
  return true;    
  }

boolean isExpired(int y, int m, int d)
  {
  Calendar now = Calendar.getInstance();
  // Starts from the current time, so the expiry keeps today's time of day and only year, month and
  // day are replaced.
  Calendar expiry = Calendar.getInstance();
  expiry.set(Calendar.YEAR,y);
  expiry.set(Calendar.MONTH,m);
  expiry.set(Calendar.DAY_OF_MONTH,d);
  if(now.after(expiry)) return true;
  
  return false;
  }
  
 
  }
