import com.dorlenex.licensing.ActivationException;
import com.dorlenex.licensing.LicenseService;

/**
 * Activates each feature key given on the command line with the application's default license and
 * prints the outcome. Run against the built library, for example:
 * java -cp target/classes -Ddorlenex.license=FILE examples/Activate.java feature.a feature.b
 */
public class Activate {

	public static void main(String[] args) {
		for (String activationKey : args) {
			try {
				LicenseService.activate(activationKey);
				System.out.println(activationKey + ": activated");
			} catch (ActivationException e) {
				System.out.println(activationKey + ": refused, " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
	}
}
