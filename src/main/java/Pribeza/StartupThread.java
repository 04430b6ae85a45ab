package Pribeza;

/**
 * Started once by Pribeza_2.startApp before the splash is shown.
 */
final class StartupThread extends Thread {
}
