import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Build helper: Jetifier in place, rewriting android.support.* references in the AARs named on the command line
 * to androidx.*. Run by the JDK's single-file source launcher with jetifier-processor on -cp.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        var config = ConfigParser.INSTANCE.loadDefaultConfig();
        var processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        for (String arg : args) {
            File in = new File(arg);
            File out = new File(in.getParentFile(), in.getName() + ".jetified");
            processor.transform2(Set.of(new FileMapping(in, out)), true, false);
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + in.getName());
        }
    }
}
