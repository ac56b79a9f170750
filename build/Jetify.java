// Build step, run by build/resources.sh: rewrites AARs built on the old support libraries to
// androidx with Jetifier. Arguments: the output folder, then the AARs.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {

    public static void main(String[] args) {
        Set<FileMapping> files = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            File from = new File(args[i]);
            files.add(new FileMapping(from, new File(args[0], from.getName())));
        }
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null).transform(files, true);
    }
}
