/**
 * Stand-in for the phone's billing service, which cannot be reached here: every payment answers
 * unpaid. Only a test's own call to setPaid turns the answer to paid.
 */
public final class Billing {
   private static boolean paid = false;

   public static void setPaid(boolean answer) {
      paid = answer;
   }

   public static boolean pay(int offerId) {
      return paid;
   }

   private Billing() {
   }
}
