// Stand-in for the resetter list Robolectric's annotation processor makes for its own shadows:
// Robolectric calls the @Resetter methods of the shadows its providers list, and no others, so
// this provider (listed in META-INF/services) calls those of the stand-ins that
// robolectric.properties registers, between tests.
package standin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        Properties properties = new Properties();
        try (InputStream in = StandInResetter.class.getClassLoader().getResourceAsStream("robolectric.properties")) {
            if (in == null) return;
            properties.load(in);
            for (String name : properties.getProperty("shadows", "").split(",")) {
                if (!name.trim().startsWith("standin.")) continue;
                for (Method method : Class.forName(name.trim(), true, StandInResetter.class.getClassLoader()).getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Resetter.class)) method.invoke(null);
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.<Map.Entry<String, String>>emptyList();
    }
}
