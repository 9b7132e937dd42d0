/*
 * Stand-in for the kaburobo SDK's driver, which can't be had here. It only loads the robot class
 * named by its one argument and prints that class's name and the kaburobo.home system property.
 */
package jp.kaburobo.driver;

public class KabuRoboDriver {

	public static void main(String[] args) {
		try {
			Class robot = Class.forName(args[0]);
			System.out.println("KabuRoboDriver: " + robot.getName()
					+ " kaburobo.home=" + System.getProperty("kaburobo.home"));
		} catch (ClassNotFoundException e) {
			System.err.println("KabuRoboDriver: robot class not found: " + args[0]);
			System.exit(1);
		}
	}
}
