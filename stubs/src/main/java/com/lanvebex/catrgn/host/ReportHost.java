package com.lanvebex.catrgn.host;

import com.lanvebex.catrgn.connector.configuration.interfaces.TypeStructure;
import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.connector.interfaces.UniObject;
import com.lanvebex.catrgn.connector.plm.AbstractPLMConnector;
import com.lanvebex.catrgn.connector.plm.PLMConnector;
import com.lanvebex.catrgn.connector.providers.ConnectorFactory;
import com.lanvebex.catrgn.connector.utils.DataModelFactory;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.i18n.spi.I18nResource;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;
import com.lanvebex.catrgn.richText.html.TextHTML;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;

import matrix.db.Context;

/**
 * Stand-in for the report generation host. It opens a PLM session on a store folder, loads the
 * registered connectors whose dependencies are loaded, builds the data model from them, and
 * prints a report of each object: every method of its type with its label and result. Objects and
 * lists of objects are expanded beneath; images are written as .svg files into the output folder.
 *
 * Usage: ReportHost &lt;store folder&gt; &lt;physicalid&gt;...
 */
public class ReportHost {
    private final Context context;
    private final RequestNfo reqInfo = new RequestNfo("en");
    private final PLMConnector plm;
    private final List<IRGNConnector> connectors = new ArrayList<>();
    private final List<I18nResource> resources = new ArrayList<>();
    private final TypeStructure types = new TypeStructure();
    private final File output;
    private int images = 0;

    public ReportHost(String storeFolder, File output) throws IOException, IRGNConnector.ConnectorException {
        this.context = new Context(storeFolder);
        this.output = output;
        this.plm = new PLMConnector(context, reqInfo);
        Set<String> loaded = Set.of(PLMConnector.class.getName());
        ServiceLoader.load(I18nResource.class).forEach(resources::add);
        for (ConnectorFactory factory : ServiceLoader.load(ConnectorFactory.class)) {
            if (!loaded.containsAll(factory.getDependencies()))
                continue;
            IRGNConnector connector = factory.create();
            ((AbstractPLMConnector) connector).init(context, reqInfo);
            String prefix = factory.getPrefix() + ".";
            for (String inputType : connector.getDefaultInputTypes()) {
                if (inputType.startsWith(prefix))
                    DataModelFactory.newType(reqInfo, inputType.substring(prefix.length()), null, types, connector, false);
            }
            connectors.add(connector);
        }
        for (IRGNConnector connector : connectors)
            connector.fillTypes(reqInfo, types);
        for (IRGNConnector connector : connectors) {
            for (Type type : new ArrayList<>(types.getTypes()))
                connector.fillMethodsOfType(reqInfo, type);
        }
    }

    public List<IRGNConnector> getConnectors() {
        return connectors;
    }

    public TypeStructure getTypes() {
        return types;
    }

    public UniObject open(String physicalId) throws IRGNConnector.ConnectorException {
        return plm.open(physicalId);
    }

    /**
     * Prints the report of one object, then tells every connector that the report is done.
     */
    public void report(String physicalId, PrintStream out) throws IOException, IRGNConnector.ConnectorException {
        try {
            UniObject object = open(physicalId);
            out.println(object.getType().getName() + " " + context.getObject(physicalId).getString("name", "") + " (" + physicalId + ")");
            print(object, "  ", out);
        } finally {
            for (IRGNConnector connector : connectors)
                connector.afterReportGeneration();
        }
    }

    private void print(UniObject object, String indent, PrintStream out) throws IOException {
        List<Method> methods = new ArrayList<>(object.getType().getMethods());
        methods.sort(Comparator.comparing(Method::getName));
        for (Method method : methods) {
            String label = label(method.getLabel());
            Object result;
            try {
                result = object.invoke(method);
            } catch (IRGNConnector.ConnectorException e) {
                out.println(indent + label + ": ERROR " + e.getMessage());
                continue;
            }
            if (result instanceof List) {
                List<?> items = (List<?>) result;
                out.println(indent + label + ": " + items.size());
                for (int i = 0; i < items.size(); i++) {
                    UniObject item = (UniObject) items.get(i);
                    out.println(indent + "  " + (i + 1) + ". " + label(item.getType().getLabel()));
                    print(item, indent + "    ", out);
                }
            } else if (result instanceof UniObject) {
                UniObject item = (UniObject) result;
                out.println(indent + label + ": " + label(item.getType().getLabel()));
                print(item, indent + "  ", out);
            } else {
                out.println(indent + label + ": " + text(result).stripTrailing().replace("\n", "\n" + indent + "  "));
            }
        }
    }

    private String text(Object result) throws IOException {
        if (result == null)
            return "(none)";
        if (result instanceof TextHTML)
            return ((TextHTML) result).getText();
        if (result instanceof ImageObject) {
            output.mkdirs();
            File file = new File(output, String.format("image-%03d.svg", ++images));
            Files.write(file.toPath(), ((ImageObject) result).getData().getBytes());
            return "image " + file.getPath();
        }
        return result.toString();
    }

    /**
     * Resolves a label through the registered string resource of its name that accepts its key.
     */
    public String label(NlsString nls) {
        for (I18nResource resource : resources) {
            if (resource.getName().equals(nls.getResourceName()) && resource.accept(nls.getKey()))
                return ResourceBundle.getBundle(resource.getName(), Locale.forLanguageTag(reqInfo.getLanguage()), resource.getClass().getClassLoader()).getString(nls.getKey());
        }
        throw new MissingResourceException("No string resource for " + nls.getKey(), nls.getResourceName(), nls.getKey());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ReportHost <store folder> <physicalid>...");
            System.exit(2);
        }
        ReportHost host = new ReportHost(args[0], new File("report"));
        for (int i = 1; i < args.length; i++)
            host.report(args[i], System.out);
    }
}
