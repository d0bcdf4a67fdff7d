// Build step, not part of the app: the jetifier (com.android.tools.build.jetifier:jetifier-processor) turns the
// pre-AndroidX AARs the code uses (android.support classes, layouts and manifests) into AndroidX ones.
// Run by the pom (antrun, before the AARs are exploded) as: java tools/Jetify.java <dir of old AARs> <dir for the new ones>
// An AAR whose output already exists is skipped.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Set<FileMapping> files = new HashSet<>();
        File[] aars = in.listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            File to = new File(out, aar.getName());
            if (!to.exists()) files.add(new FileMapping(aar, to));
        }
        if (files.isEmpty()) return;
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(files, true, false);
        System.out.println("jetified " + files.size() + " AAR(s) into " + out);
    }
}
