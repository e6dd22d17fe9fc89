package org.renbelio.im;

/**
 * Checked exception carrying a message, a cause or both, each passed straight to the matching
 * Exception constructor.
 */
public class DataServicesEventException extends Exception
{
   public DataServicesEventException(String msg)
   {
      super(msg);
   }

   public DataServicesEventException(Throwable cause)
   {
      super(cause);
   }

   public DataServicesEventException(String msg, Throwable cause)
   {
      super(msg, cause);
   }

} // class DataServicesEventException
