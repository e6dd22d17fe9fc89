package org.renbelio.im;

import com.syratec.ac.util.LogUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class FacebookMessage implements MessageListener{
	
	 /**
	  * Read once per instance, from the Agents singleton, when the object is built.
	  */
	 private String apiKey = Agents.getInstance().getFacebookKey();
	 private XMPPConnection connection;
	    
	 public boolean sendMessage(String apiKeyToken,String recipient,String text) {
		 
		 boolean isSend = false;
		 
		 ConnectionConfiguration connConfig = new ConnectionConfiguration("chat.facebook.com", 5222);
		 connConfig.setSASLAuthenticationEnabled(true);
	     connConfig.setDebuggerEnabled(false);
	     connection = new XMPPConnection(connConfig);

	     try {
	            // These settings are static, so they apply to every Smack connection in the
	            // process, not just this one.
	            SmackConfiguration.setPacketReplyTimeout(15000);
	            XMPPConnection.DEBUG_ENABLED = false;
	            SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebook.class);
	            SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
	            
	            connection.connect();

	            connection.login(apiKey, apiKeyToken, "Application");

				String to = String.format(recipient + "@chat.facebook.com", System.currentTimeMillis());
				
				Chat chat = connection.getChatManager().createChat(to, this);
				chat.sendMessage(text);

	          	// Blocks for 10 seconds after sending; true is returned only if no step threw.
	          	Thread.sleep(10000L);
	          	isSend = true;
	        } catch (Exception e) {
	        	LogUtil.logException(e, "EXCEPTION: FacebookMessage::sendMessage ");
	        }finally{
	        	// The connection is closed on every path, so each call needs a fresh connect and
	        	// login.
	        	connection.disconnect();
	        }
	        
	      return isSend;
    }

	@Override
	public void processMessage(Chat chat, Message message) {
		
		LogUtil.logDebug(String.format("processMessage::Got Message [%s]",message.getBody()));
		
	}
	
 }
