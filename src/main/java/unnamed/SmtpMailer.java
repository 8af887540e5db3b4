package unnamed;

import java.io.IOException;
import java.util.Date;

/**
 * SMTP mail client sender.
 */
public class SmtpMailer {
   /**
    * Mail server socket.
    */
   private HttpConnection msocket = null;

   /**
    * Mail server session.
    */
   private SmtpSession msession = null;

   /**
    * Send a line if any and, when ack is true, check the reply prefix.
    */
   private final void sendAndExpect(boolean ack, String response, String data, Task task) throws IOException {

      // A null data only reads a reply, as for the greeting. With ack false the line is written
      // without reading a reply, as for lines inside DATA.
      if (null != data) {
         this.msession.writeLine(data);
      }

      if (ack) {
         String t = msession.readLine();
         // A null or empty expected prefix accepts any reply.
         if (null != response && 0 < response.length() && !t.startsWith(response)) {
            throw new IOException("response: '" + t + "' expected to start with: " + response);
         }
      }
   }

   /**
    * Double a leading dot on each line, so no body line ends the DATA.
    */
   private static String stuffDots(String text) {
      StringBuffer out = new StringBuffer(text);
      // The scan runs backward so an inserted dot does not shift positions still to be checked.
      // For example, ".x\n.y" becomes "..x\n..y".
      for (int i = out.length() - 1; i >= 0; i--) {
         if (out.charAt(i) == '.' && (i == 0 || out.charAt(i - 1) == '\n')) {
            out.insert(i, '.');
         }
      }
      return out.toString();
   }

   /**
    * Return bug report diagnostics.
    */
   private final String buildDiagnostics() {
      StringBuffer out = new StringBuffer();

      // Element 0 holds the names and element 1 the values, parallel by index.
      Object[] props = App.getSystemProperties();
      String[] names = (String[]) props[0];
      String[] values = (String[]) props[1];

      for (int i = 0; i < names.length; i++) {
         out.append(names[i]);
         out.append(" ");
         out.append(values[i]);
         out.append("\n");
      }

      Runtime rt = Runtime.getRuntime();
      out.append("Free Memory: " + rt.freeMemory());
      out.append("\n");
      out.append("Total Memory: " + rt.totalMemory());
      out.append("\n");
      out.append("Program: ");
      out.append(App.instance.getProgramName());
      out.append("\n");
      out.append("Version: ");
      out.append(App.instance.getVersion());
      out.append("\n");

      return out.toString();
   }

   /**
    * Close current mailer connection.
    */
   public final void disconnect() {

      // Close errors are ignored, and the field is left as it is.
      HttpConnection s = this.msocket;
      if (s != null) {
         try {
            s.close();
         }
         catch (IOException e) {
         }
      }
   }

   /**
    * Open a socket to the smtp server and
    * dispatch a bug report.
    */
   public final void sendBugReport(String[] msgBody, Task task) throws CodedException {

      Bookmark bookmark = new Bookmark(Bookmark.TYPE_MAIL);
      bookmark.set(Bookmark.HOST, "mail.bugreports.example");
      bookmark.set(Bookmark.PORT, "25");
      sendMail(bookmark, "bugs@bugreports.example", "anonymous", "bugs@bugreports.example", "bug box", "bugreport", msgBody, task);
   }

   /**
    * Open a socket to the smtp server and
    * dispatch a message.
    */
   private final void sendMail(Bookmark bookmark, String senderMail,
                               String senderName, String receiverMail,
                               String receiverName, String subject,
                               String[] msgBody, Task task) throws CodedException {
      Connection con = App.instance.createConnection(bookmark, false);
      try {
         // Sender and receiver addresses are required. The subject and the body may not both be
         // empty.
         if (null == bookmark ||
               null == senderMail || 0 >= senderMail.length() ||
               null == receiverMail || 0 >= receiverMail.length() ||
               (null == subject || 0 >= subject.length()) && (null == msgBody || 0 >= msgBody.length))
            throw new IOException("Invalid parameters.");

         // Missing display names fall back to the mail addresses.
         if (null == senderName || 0 >= senderName.length())
            senderName = senderMail;

         if (null == receiverName || 0 >= receiverName.length())
            receiverName = receiverMail;

         // Get a socket to the SMTP server
         task.checkActive();
         // The task is checked before each network stage and before each body line.
         task.showProgressMessage(Messages.get(36));
         this.msocket = con.open(task);
         task.checkActive();
         task.showProgressMessage(Messages.get(164));
         // Open the session
         this.msession = new SmtpSession(msocket.getInputStream(), new BufferedOutput(msocket.getOutputStream()),
                                         1, null);
         // Read the welcome message from the server

         // 220 is READY.
         this.sendAndExpect(true, "220", null, task);

         // Send HELO
         sendAndExpect(true, "250", "HELO " +
                       bookmark.get(Bookmark.HOST),
                       task);

         // Send RSET
         // 250 is OK
         sendAndExpect(true, "250", "RSET", task);

         // Send MAIL FROM
         sendAndExpect(true, "250", "MAIL FROM:<" + senderMail + ">",
                       task);

         // Send RCPT TO
         sendAndExpect(true, "250", "RCPT TO:<" + receiverMail + ">",
                       task);

         // Send DATA
         sendAndExpect(true, "354", "DATA",
                       task);

         // send To: adress
         sendAndExpect(false, null,
                       "To: " + receiverName +
                       " <" + receiverMail + ">", task);

         // send From: address
         sendAndExpect(false, null,
                       "From: " + senderName +
                       " <" + senderMail + ">", task);
         // send subject
         sendAndExpect(false, null,
                       "Subject: " + subject,
                       task);
         // send empty line
         sendAndExpect(false, null, "", task);
         // send diagnostics

         sendAndExpect(false, null, buildDiagnostics(), task);

         // send date
         sendAndExpect(false, null, new Date().toString(), task);

         // send empty line
         sendAndExpect(false, null, "", task);

         // send msgBody
         int sent = 0;
         // Each body entry may hold several lines; stuffDots handles the embedded newlines.
         for (int i = 0; i < msgBody.length; i++) {
            task.checkActive();
            sendAndExpect(false, null,
                          stuffDots(msgBody[i] + ""),
                          task);
            // Progress is the percentage of body entries sent. For example, entry 3 of 4 gives 75.
            task.setProgress((int) ((i + 1) / (double) msgBody.length * 100));
         }

         // send EOM
         sendAndExpect(true, "250", ".", task);

         // Send QUIT
         // 221 is closing the connection
         sendAndExpect(true, "221", "QUIT",
                       task);

      }
      catch (Exception e) {
         // Errors are wrapped in code 159 as well, so callers see one exception type.
         throw new CodedException(159, e);
      }
      catch (Error e) {
         throw new CodedException(159, e);
      }
      finally {
         // The socket is always closed and cleared, also after a failure. Close errors are
         // ignored.
         if (this.msocket != null) {
            try {
               this.msocket.close();
            }
            catch (Exception e) {
               ;
            }
            this.msocket = null;
         }
      }
   }
}
