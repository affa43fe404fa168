/*
 * Declares an empty bean info class, relying on SimpleBeanInfo defaults.
 */
import java.beans.SimpleBeanInfo;

public class RSolBeanInfo extends SimpleBeanInfo {
}
