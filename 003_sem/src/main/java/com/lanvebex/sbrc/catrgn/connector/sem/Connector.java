/*
 * Reads the simulation data stored behind a simulation object and exposes it to a report generator
 * as a tree of report types: scenarios with their parameters, excitations and probes, and results
 * with logs, plots and probe values. getSimulationObject fills one cached SimulationObject in two
 * steps. It first follows the object's category instances with MQL expand commands. It then checks
 * out each category's representation as a zip, parses ScenarioSpecs.json into Scenario objects,
 * and parses Results.json, .txt logs and .svg plots into Result objects attached to their scenario
 * by scenarioId. The @RGNMethod methods are the entry points: the three simulation-type methods
 * return scenarios or the model name, and each other method takes a ProxyObject around one node
 * and wraps that node's children or fields. Scenario specs must be read before results, because
 * results look up their scenario in the list that the specs built, and the cache lasts until
 * afterReportGeneration clears it.
 */
package com.lanvebex.sbrc.catrgn.connector.sem;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.connector.plm.services.EnoviaObject;
import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageType;
import com.lanvebex.catrgn.report.adapter.mediaobject.MediaData;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.richText.html.TextHTML;
import com.lanvebex.sbrc.catrgn.connector.SbrcAbstractPLMConnector;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.OutputStreamSource_2;
import com.matrixone.fcs.mcs.Checkout;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import matrix.db.BusinessObjectProxy;
import matrix.db.TicketWrapper;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Connector instances own the cached SimulationObject; all the data classes below are inner,
 * non-static classes, so they can only be built from inside a Connector instance.
 */
public class Connector extends SbrcAbstractPLMConnector {

    /**
     * Business types used by the Connector
     */
    protected static final String NS_SYSTEM_BEHAVIOR_SIMULATION = "SystemBehaviorLibSimulation";

    /*
     * Relationship and type names of the simulation categories
     */
    protected static final String NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE = "SIMObjSimulationCategoryInstance";
    /**
     * Relationship and type names handed to MQL; only the category-instance and V5 representation
     * relationships and the two category reference types below are used by
     * getFilesAttributesFromSimulationObject.
     */
    protected static final String NS_SIM_OBJ_SIMULATION_REP_INSTANCE_GENERIC = "SIMObjSimulationRepInstanceGeneric";
    /**
     * Relationship followed in the second expand, from a category instance down to its
     * representations.
     */
    protected static final String NS_SIM_OBJ_SIMULATION_V5REP_INSTANCE_GENERIC = "SIMObjSimulationV5RepInstanceGeneric";
    /**
     * Passed as the type filter of the first expand; the scenario reader uses this one, and the
     * result reader uses the next one.
     */
    protected static final String NS_DSC_SCENARIO_CATEGORY_REF = "dsc_Scenario_Category_Ref";
    protected static final String NS_DSC_RESULT_CATEGORY_REF = "dsc_Result_Category_Ref";
    
    /*
     * NLS keys for the types used by the Connector
     */
    protected static final String NS_TYPE_SCENARIO = "ReportGeneration.Type.Scenario";
    protected static final String NS_TYPE_RESULT = "ReportGeneration.Type.Result";
    protected static final String NS_TYPE_RESULT_PLOT = "ReportGeneration.Type.Plot";
    protected static final String NS_TYPE_PROBE_RESULT = "ReportGeneration.Type.ProbeResult";
    protected static final String NS_TYPE_SCENARIO_PARAMETER = "ReportGeneration.Type.ScenarioParameter";
    protected static final String NS_TYPE_SCENARIO_EXCITATION = "ReportGeneration.Type.ScenarioExcitation";
    protected static final String NS_TYPE_SCENARIO_PROBE = "ReportGeneration.Type.ScenarioProbe";
    protected static final String NS_TYPE_PROBE_VAR = "ReportGeneration.Type.ProbeVar";
    protected static final String NS_TYPE_PROBE_SIGNAL_OPERATOR = "ReportGeneration.Type.SignalOperator";

    /**
     * NLS keys for methods
     */
    protected static final String NS_GET_MODEL = "ReportGeneration.Method.GetModel";
    protected static final String NS_GET_SCENARIOS = "ReportGeneration.Method.GetScenarios";
    protected static final String NS_GET_RESULTS = "ReportGeneration.Method.GetResults";
    protected static final String NS_GET_SCENARIO_NAME = "ReportGeneration.Method.GetScenarioName";
    protected static final String NS_GET_SCENARIO_COMMENT = "ReportGeneration.Method.GetScenarioComment";
    protected static final String NS_GET_SIMULATED_MODEL = "ReportGeneration.Method.GetSimulatedModel";
    protected static final String NS_GET_SCENARIO_PARAMETERS = "ReportGeneration.Method.GetScenarioParameters";
    protected static final String NS_GET_SCENARIO_BEHAVIOR_SELECTION = "ReportGeneration.Method.GetScenarioBehaviorSelection";
    protected static final String NS_GET_SCENARIO_EXCITATIONS = "ReportGeneration.Method.GetScenarioExcitations";
    protected static final String NS_GET_SCENARIO_PROBES = "ReportGeneration.Method.GetScenarioProbes";
    protected static final String NS_GET_PARAMETER_NAME = "ReportGeneration.Method.GetParameterName";
    protected static final String NS_GET_PARAMETER_VALUE = "ReportGeneration.Method.GetParameterValue";
    protected static final String NS_GET_EXCITATION_NAME = "ReportGeneration.Method.GetExcitationName";
    protected static final String NS_GET_EXCITATION_DESCRIPTION = "ReportGeneration.Method.GetExcitationDescription";
    protected static final String NS_GET_EXCITATION_INIT_VARS = "ReportGeneration.Method.GetListOfInitVars";
    protected static final String NS_GET_PROBE_NAME = "ReportGeneration.Method.GetProbeName";
    protected static final String NS_GET_PROBE_DESCRIPTION = "ReportGeneration.Method.GetProbeDescription";
    protected static final String NS_GET_PROBE_VARS = "ReportGeneration.Method.GetListOfVarsToProbe";
    protected static final String NS_GET_PROBE_VAR_NAME = "ReportGeneration.Method.GetProbeVarName";
    protected static final String NS_GET_PROBE_SIGNAL_OPERATORS = "ReportGeneration.Method.GetProbeSignalOperators";
    protected static final String NS_GET_SIGNAL_OPERATOR_NAME = "ReportGeneration.Method.GetSignalOperatorName";
    protected static final String NS_GET_SIGNAL_OPERATOR_PARAM = "ReportGeneration.Method.GetSignalOperatorParam";

    protected static final String NS_GET_RESULT_NAME = "ReportGeneration.Method.GetResultName";
    protected static final String NS_GET_DYMOLA_LOG = "ReportGeneration.Method.GetDymolaLog";
    protected static final String NS_GET_PLOTS = "ReportGeneration.Method.GetPlots";
    protected static final String NS_GET_PROBE_RESULTS = "ReportGeneration.Method.GetProbeResults";
    protected static final String NS_GET_PLOT_NAME = "ReportGeneration.Method.GetPlotName";
    protected static final String NS_GET_PLOT_IMAGE = "ReportGeneration.Method.GetPlotImage";
    protected static final String NS_GET_PROBE_RESULT_NAME = "ReportGeneration.Method.GetProbeResultName";
    protected static final String NS_GET_PROBE_SIGNAL_OPERATOR = "ReportGeneration.Method.GetProbeSignalOperator";

    protected  static final String TYPE_SYSTEM_BEHAVIOR_SIMULATION = "SystemBehaviorLibSimulation";
    protected  static final String TYPE_FUNCTIONAL_SIMULATION = "FunctionalSimulation";
    protected  static final String TYPE_LOGICAL_SIMULATION = "LogicalSimulation";

    /**
     * RGN types used by the Connector
     */
    @RGNType(name = "Scenario", nlsKey = NS_TYPE_SCENARIO)
    protected static final String TYPE_SCENARIO = "Scenario";
    @RGNType(name = "ScenarioParameter", nlsKey = NS_TYPE_SCENARIO_PARAMETER)
    protected static final String TYPE_SCENARIO_PARAMETER = "ScenarioParameter";
    @RGNType(name = "ScenarioExcitation", nlsKey = NS_TYPE_SCENARIO_EXCITATION)
    protected static final String TYPE_SCENARIO_EXCITATION = "ScenarioExcitation";
    @RGNType(name = "ScenarioProbe", nlsKey = NS_TYPE_SCENARIO_PROBE)
    protected static final String TYPE_SCENARIO_PROBE = "ScenarioProbe";
    @RGNType(name = "ProbeVar", nlsKey = NS_TYPE_PROBE_VAR)
    protected static final String TYPE_PROBE_VAR = "ProbeVar";
    @RGNType(name = "SignalOperator", nlsKey = NS_TYPE_PROBE_SIGNAL_OPERATOR)
    protected static final String TYPE_PROBE_SIGNAL_OPERATOR = "SignalOperator";

    @RGNType(name = "Result", nlsKey = NS_TYPE_RESULT)
    protected static final String TYPE_SCENARIO_RESULT = "Result";
    @RGNType(name = "Plot", nlsKey = NS_TYPE_RESULT_PLOT)
    protected static final String TYPE_RESULT_PLOT = "Plot";
    @RGNType(name = "ProbeResult", nlsKey = NS_TYPE_PROBE_RESULT)
    protected static final String TYPE_PROBE_RESULT = "ProbeResult";
    /**
     * XLogger used to log this class
     */
    protected static final XLogger logger = XLoggerFactory.getXLogger(Connector.class.getCanonicalName());
    /**
     * The cache filled by getSimulationObject and shared by every entry-point method; null means
     * nothing has been read yet for the current report.
     */
    private SimulationObject simulationObject = null;

    /**
     * Maps integrator codes, held as strings, to display names; the map is a public, mutable
     * HashMap that an anonymous subclass fills in its instance initializer.
     */
    public static HashMap<String,String> integrators = new HashMap<String,String>() {
		{
			put("8", "DASSL");
			put("11", "Euler");
			put("13", "Runge-Kutta order 3");
		}
	};
    
	/**
	 * Pairs the key with the connector's string resource; the text itself is looked up by
	 * I18nString, not here.
	 */
	public NlsString getNls(String nlsKey) {
        return new I18nString(nlsKey, EmxResource.EMX_STRING_RESOURCE);
    }

    /**
     * Dropping the cache here makes the next report read its source object again instead of
     * reusing the data from this report.
     */
    @Override
    public void afterReportGeneration() {
        simulationObject = null;
    }
    
	@Override
	public List<String> getDefaultInputTypes() {
		// Each business type gets the "PLM." prefix, so the list is
		// "PLM.SystemBehaviorLibSimulation", "PLM.FunctionalSimulation" and
		// "PLM.LogicalSimulation", in that order.
		return Arrays.asList("PLM." + NS_SYSTEM_BEHAVIOR_SIMULATION, "PLM." + TYPE_FUNCTIONAL_SIMULATION, "PLM." + TYPE_LOGICAL_SIMULATION);
	}
	
    /**
     * Root of the parsed data: the model name and the scenario list, with each result stored
     * inside the scenario it belongs to rather than at this level.
     */
    class SimulationObject {

        /**
         * Stays null until setSimuObjScenarioSpecs runs, and each call to that method replaces it
         * with a new list.
         */
        ArrayList<Scenario> scenarios;
        /**
         * The first entry of the "models" array; it stays null when the array is missing or empty.
         */
        String model;

        public ArrayList<Scenario> getScenarios() {
            return scenarios;
        }

        // Get scenario with given Id, or null when none has it
        public  Scenario getScenarioFromId(String id) {
            Scenario scenario = null;
            // Linear scan that stops at the first match, so when two scenarios share an id,
            // results only ever attach to the earlier one.
            for (int i = 0; i < scenarios.size(); i++) {
                if (scenarios.get(i).getId().equals(id)) {
                    scenario = scenarios.get(i);
                    break;
                }
            }
            return scenario;
        }
        // Get all results relating to all scenarios
        public ArrayList<Result> getResults() {
            // Builds a new list on each call by appending each scenario's results in scenario
            // order; editing it does not change the scenarios.
            ArrayList<Result> results = new ArrayList<>();
            scenarios.forEach(scenario -> {
                results.addAll(scenario.getResults());
            });
            return results;
        }

        public String getModel() {
            return this.model;
        }

        /**
         * Parses the content of ScenarioSpecs.json: it reads the model name, then builds one
         * Scenario per entry of the "scenarios" array, keeping the file's order.
         */
        public void setSimuObjScenarioSpecs(JsonObject simuObjData) {
            JsonArray jmodels = simuObjData.getJsonArray("models");
            // Both the missing-array case and the empty-array case leave model unchanged; extra
            // models after the first are ignored.
            if (jmodels != null) {
                if (jmodels.size() > 0) {
                    this.model = jmodels.getJsonString(0).getString();
                }
            }

            this.scenarios = new ArrayList<>();
            JsonArray jscenarios = simuObjData.getJsonArray("scenarios");
            // The "scenarios" array must be present, because unlike "models" it is used without a
            // null check.
            for (int i = 0; i < jscenarios.size(); i++) {
                JsonObject jscenario = jscenarios.getJsonObject(i);
                // getJsonString gives null for an absent key, so each field is passed on as it
                // stands and the Scenario constructor decides which ones are optional.
                JsonString scenarioName = jscenario.getJsonString("scenarioName");
                JsonString scenarioComment = jscenario.getJsonString("scenarioComment");
                JsonString scenarioId = jscenario.getJsonString("scenarioId");
                JsonObject simulatedModel = jscenario.getJsonObject("simulatedModel");
                JsonObject scenarioParameters = jscenario.getJsonObject("scenarioParameters");
                JsonString behaviorSelection = jscenario.getJsonString("behaviorSelection");
                JsonArray excitations = jscenario.getJsonArray("excitations");
                JsonArray probes = jscenario.getJsonArray("probes");
                           
                Scenario scenario = new Scenario(scenarioId, scenarioName, scenarioComment, simulatedModel, scenarioParameters, behaviorSelection, excitations, probes);
                this.scenarios.add(scenario);
            }
        }

        /**
         * Parses the content of Results.json and links each result to its scenario, which requires
         * setSimuObjScenarioSpecs to have filled the scenario list first; the two lists hold the
         * .txt and .svg zip entries, each as a one-entry map.
         */
        public void setSimuObjResults(JsonObject simuObjData,ArrayList<TreeMap<String,String>> logDymolaTxt, ArrayList<TreeMap<String,ImageObject>> svgPlots) {
          JsonArray simuObjResults = simuObjData.getJsonArray("results");
          for (int i = 0; i < simuObjResults.size(); i++) {
                JsonObject jresult = simuObjResults.getJsonObject(i);
                // Every result must carry string values for scenarioId and logDymola, because
                // getString is called on them directly.
                String scenarioId = jresult.getJsonString("scenarioId").getString();
                Scenario scenario = getScenarioFromId(scenarioId);                        
                 
                JsonString resultName = jresult.getJsonString("resultName");
                String logDymola = jresult.getJsonString("logDymola").getString();
 
                // Example: with maps {a.txt} and {b.txt} and logDymola "b.txt", the first lookup
                // gives null and the second gives the text. With an empty list the value stays "",
                // and when no map has the name it ends as null.
                String logDymolaStr = "";
                for (int j=0; j<logDymolaTxt.size(); j++) {
                    logDymolaStr = logDymolaTxt.get(j).get(logDymola);
                    if (logDymolaStr != null) {
                        break;
                    }
                }                 
                
                // Either array may be absent; Result keeps a null list in that case and does not
                // treat it as an empty one.
                JsonArray plots = jresult.getJsonArray("plots");
                JsonArray probeResults = jresult.getJsonArray("probeResults");
 
                Result result = new Result(resultName, logDymolaStr, plots, svgPlots, probeResults);
                // A result whose scenario is not among the parsed ones belongs to none of them.
                if (scenario != null) {
                    scenario.addResult(result);
                }
          }
        }
    }

    /**
     * A plain name/value string pair, reused for scenario parameters, excitation init variables
     * and probe-result operator values, so all three show up in reports under the
     * ScenarioParameter type.
     */
    class ScenarioParameter {
        protected String paramName;
        protected String paramValue;

        ScenarioParameter(String pName, String pValue) {
            this.paramName = pName;
            this.paramValue = pValue;
        }

        public String getParameterName() {
            return this.paramName;
        }

        public String getParameterValue() {
            return this.paramValue;
        }
    }

    /**
     * One excitation of a scenario, with its name, description and initial variables as name/value
     * pairs.
     */
    class ScenarioExcitation {
        protected String name;
        protected String description;
        protected ArrayList<ScenarioParameter> initVars;

        /**
         * All three arguments must be non-null; the Scenario constructor only calls this after
         * checking them.
         */
        ScenarioExcitation(JsonString excitationName, JsonString excitationDescription, JsonArray excitationInitVars) {
            this.name = excitationName.getString();
            this.description = excitationDescription.getString();
            this.initVars = new ArrayList<>();
            excitationInitVars.forEach(excitationVar -> {
                // Each variable entry must be a JSON object with string "name" and "value"
                // members; the list keeps the order of the array.
                ScenarioParameter initVar = new ScenarioParameter(((JsonObject) excitationVar).getJsonString("name").getString(), ((JsonObject) excitationVar).getJsonString("value").getString());
                this.initVars.add(initVar);
            });
        }

        public String getExcitationName() {
            return this.name;
        }

        public String getExcitationDescription() {
            return this.description;
        }

        public ArrayList<ScenarioParameter> getListOfInitVars() {
            return this.initVars;
        }
    }

    /**
     * A signal operator of a probed variable; when "name" or "param" is absent, that field stays
     * null, and the report then gets null from the matching accessor.
     */
    class SignalOperator {
        protected String name;
        protected String soParam;

        SignalOperator(JsonString soName, JsonString soParam) {
            if (soName != null) {
                this.name = soName.getString();
            }
            if (soParam != null) {
                this.soParam = soParam.getString();
            }
        }

        public String getSOname() {
            return this.name;
        }

        public String getSOparam() {
            return this.soParam;
        }
    }

    /**
     * A variable watched by a probe, together with the signal operators applied to it.
     */
    class VarToProbe {
        protected String varName;
        protected ArrayList<SignalOperator> signalOper;

        VarToProbe(JsonString varname, JsonArray signalOperators) {
            // varName must be non-null; ScenarioProbe skips entries without one before calling
            // this constructor.
            this.varName = varname.getString();
            this.signalOper = new ArrayList<>();
            // A missing "signalOperators" array gives an empty list, never a null one, so
            // getProbeSignalOperators returns an empty list in that case.
            if (signalOperators != null) {
                signalOperators.forEach(operator -> {
                    if (operator != null) {
                        JsonString soName = ((JsonObject) operator).getJsonString("name");
                        JsonString soParam = ((JsonObject) operator).getJsonString("param");
                        signalOper.add(new SignalOperator(soName, soParam));

                    }
                });
            }
        }

        public String getVarName() {
            return this.varName;
        }

        public ArrayList<SignalOperator> getListOfSignalOperators() {
            return this.signalOper;
        }
    }

    /**
     * One probe of a scenario; only entries of varsToWatch that carry a "varName" become
     * VarToProbe objects, and the others are skipped.
     */
    class ScenarioProbe {
        protected String name;
        protected String description;
        protected ArrayList<VarToProbe> varsToProbe;

        ScenarioProbe(JsonString name, JsonString description, JsonArray varsToProbe) {
            // name, description and varsToProbe must be non-null; Scenario checks all three before
            // building the probe.
            this.name = name.getString();
            this.description = description.getString();
            this.varsToProbe = new ArrayList<>();
            varsToProbe.forEach(varToWatch -> {
                if (varToWatch != null) {
                    JsonString varName = ((JsonObject) varToWatch).getJsonString("varName");
                    if (varName != null) {
                        JsonArray signalOperators = ((JsonObject) varToWatch).getJsonArray("signalOperators");
                        this.varsToProbe.add(new VarToProbe(varName, signalOperators));
                    }
                }
            });
        }

        public String getProbeName() {
            return this.name;
        }

        public String getProbeDescription() {
            return this.description;
        }

        public ArrayList<VarToProbe> getListOfVarsToProbe() {
            return this.varsToProbe;
        }

    }

    /**
     * A named plot whose image was already decoded from the zip by readResultCategory.
     */
    class Plot {
        protected String plotName;
        protected ImageObject plotImage;

        Plot(JsonString plotName, ImageObject plotImage) {
            this.plotName = plotName.getString();
            this.plotImage = plotImage;
        }

        public String getPlotName() {
            return this.plotName;
        }

        public ImageObject getPlotImage() {
            return this.plotImage;
        }
    }

    /**
     * The values computed by a probe's signal operators, each stored as a name/value pair.
     */
    class ProbeResult {
        protected String probeResultName;
        protected ArrayList<ScenarioParameter> signalOperatorValues;

        ProbeResult(JsonString probeResultName, JsonArray signalOperatorValues) {
            this.probeResultName = probeResultName.getString();
            this.signalOperatorValues = new ArrayList<>();
            // signalOperatorValues must be non-null, and each entry must have string "name" and
            // "value" members.
            signalOperatorValues.forEach(signalOperatorValue -> {
                if (signalOperatorValue != null) {
                    JsonString name = ((JsonObject) signalOperatorValue).getJsonString("name");
                    JsonString value = ((JsonObject) signalOperatorValue).getJsonString("value");
                    this.signalOperatorValues.add(new ScenarioParameter(name.getString(), value.getString()));
                }
            });
        }

        public String getProbeResultName() {
            return this.probeResultName;
        }

        public ArrayList<ScenarioParameter> getListOfSignalOperatorValues() {
            return this.signalOperatorValues;
        }
    }

    /**
     * One simulation result: its name, its log text, its plots and its probe results.
     */
    class Result {
        protected String name;
        protected String logDymola;
        protected ArrayList<Plot> plots;
        protected ArrayList<ProbeResult> probeResults;

        /**
         * imageMap is the list of one-entry maps of .svg entries built by readResultCategory, and
         * each plot finds its image by the entry name held in its plotIdent.
         */
        Result(JsonString name, String logDymola, JsonArray plotsDef, ArrayList<TreeMap<String,ImageObject>> imageMap, JsonArray probeResultsDef) {
            this.name = name.getString();
            this.logDymola = logDymola;           
            // A missing "plots" array leaves plots null, and getPlots then returns null to the
            // report. An empty array gives an empty list instead.
            if (plotsDef != null) {
                this.plots = new ArrayList<>();
                plotsDef.forEach(plot -> {
                    if (plot != null) {
                        JsonString plotName = ((JsonObject) plot).getJsonString("plotName");  
                        JsonString plotIdent = ((JsonObject) plot).getJsonString("plotIdent");  
                        ImageObject svgPlot = null;  
                        // Example: with maps {p1.svg} and {p2.svg} and plotIdent "p2.svg", the
                        // scan misses on the first map and stops on the second.
                        for (int i=0; i<imageMap.size(); i++) {
                            svgPlot = imageMap.get(i).get(plotIdent.getString());
                            if (svgPlot != null) {
                                break;
                            }
                        }                 
                
                        // A plot is dropped without an error when it has no name or when no .svg
                        // entry matches its plotIdent.
                        if ((plotName != null) && (svgPlot != null)) {
                            this.plots.add(new Plot(plotName, svgPlot));
                        }
                    }
                });
            }

            // Same rule as for plots: a missing "probeResults" array leaves the field null, and
            // getProbeResults then returns null.
            if (probeResultsDef != null) {
                this.probeResults = new ArrayList<>();
                probeResultsDef.forEach(probeResult -> {
                    if (probeResult != null) {
                        JsonString probeResultName = ((JsonObject) probeResult).getJsonString("probeResultName");
                        JsonArray valuesOfOperator = ((JsonObject) probeResult).getJsonArray("signalOperatorValues");
                        this.probeResults.add(new ProbeResult(probeResultName, valuesOfOperator));
                    }
                });
            }
        }

        public String GetName() {
            return this.name;
        }

        public String getDymolaLog() {
            return this.logDymola;
        }

        public ArrayList<Plot> getPlots() {
            return this.plots;
        }

        public ArrayList<ProbeResult> getProbeResults() {
            return this.probeResults;
        }
    }


    /**
     * One scenario as parsed from ScenarioSpecs.json, plus the results that setSimuObjResults
     * attaches to it later by id.
     */
    class Scenario  {
        protected String id;
        protected String name;
        protected String comment;
        protected String behaviorSelection;

        protected ArrayList<ScenarioParameter> scenarioParameters;
        protected ArrayList<ScenarioExcitation> scenarioExcitations;
        protected ArrayList<ScenarioProbe> scenarioProbes;
        protected ArrayList<Result> results;
        protected String simulatedModelName;

        /**
         * scenarioId, scenarioName, scenarioComment, excitations and probes must be present;
         * behaviorSelection, simulatedModel and scenarioParameters are optional.
         */
        Scenario(JsonString scenarioId, JsonString scenarioName, JsonString scenarioComment, JsonObject simulatedModel, JsonObject scenarioParameters, JsonString behaviorSelection, JsonArray excitations, JsonArray probes) {
            this.id =  scenarioId.getString();
            this.name = scenarioName.getString();
            this.comment = scenarioComment.getString();
            if (behaviorSelection != null) {
                this.behaviorSelection = behaviorSelection.getString();
            }
            // When simulatedModel is present it must carry a string "modelName".
            if (simulatedModel != null) {
                this.simulatedModelName = simulatedModel.getJsonString("modelName").getString();
            }

            // The list is always created, even when scenarioParameters is absent, and the labels
            // given below become the parameter names shown in the report, in this fixed order:
            // startTime, stopTime, Use interval, Interval size, Interval numbers, Algorythm,
            // Tolerance, Fixed integrator step, maximum run time.
            this.scenarioParameters = new ArrayList<>();
            if (scenarioParameters != null) {
                // Start and stop times
                    JsonObject startTime = scenarioParameters.getJsonObject("startTime");
                    // stopTime is only looked at once a startTime value exists. Example:
                    // {"startTime":{"value":0},"stopTime":{"value":10}} adds ("startTime","0") and
                    // then ("stopTime","10"), but without startTime neither one is added.
                    if (startTime != null) {
                       // JsonNumber.toString gives the number as JSON text, so a value written as
                       // 1.5 in the file appears as "1.5".
                       JsonNumber startTimevalue = startTime.getJsonNumber("value");
                       if (startTimevalue != null) {
                           ScenarioParameter sParam = new ScenarioParameter("startTime", startTimevalue.toString());
                           this.scenarioParameters.add(sParam);
                           JsonObject stopTime = scenarioParameters.getJsonObject("stopTime");
                           if (stopTime != null) {
                               JsonNumber stopTimevalue = stopTime.getJsonNumber("value");
                                if (stopTimevalue != null) {
                                      sParam = new ScenarioParameter("stopTime", stopTimevalue.toString());
                                      this.scenarioParameters.add(sParam);
                               }
                           }
                       }
                    }
                // Use interval
                    if (scenarioParameters.containsKey("useInterval")) {
                        // getBoolean needs a JSON boolean; true adds ("Use interval","true"), and
                        // false adds nothing.
                        Boolean useIntervals = scenarioParameters.getBoolean("useInterval");
                        if (useIntervals) {
                            ScenarioParameter sParam = new ScenarioParameter("Use interval", useIntervals.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Interval size
                    if (scenarioParameters.containsKey("intervalSize")) {
                        // Each numeric option below is only added when its key exists, and its
                        // value is kept as JSON number text.
                        JsonNumber intervalSize = scenarioParameters.getJsonNumber("intervalSize");
                        if (intervalSize != null) {
                            ScenarioParameter sParam = new ScenarioParameter("Interval size", intervalSize.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Interval numbers
                    if (scenarioParameters.containsKey("intervalNumbers")) {
                        JsonNumber intervalNumbers = scenarioParameters.getJsonNumber("intervalNumbers");
                        if (intervalNumbers != null) {
                            ScenarioParameter sParam = new ScenarioParameter("Interval numbers", intervalNumbers.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Algorithm, kept as its JSON text
                    if (scenarioParameters.containsKey("algorythm")) {
                        // Example: a value "X" in the file is stored as the text "\"X\"", with the
                        // quotes included, because toString returns the JSON form rather than the
                        // string value.
                        JsonString algorythm = scenarioParameters.getJsonString("algorythm");

                        if (algorythm != null) {
                            ScenarioParameter sParam = new ScenarioParameter("Algorythm", algorythm.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Tolerance
                    if (scenarioParameters.containsKey("tolerance")) {
                        JsonNumber tolerance = scenarioParameters.getJsonNumber("tolerance");
                        if (tolerance != null) {
                            ScenarioParameter sParam = new ScenarioParameter("Tolerance", tolerance.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Fixed integrator step
                    if (scenarioParameters.containsKey("integratorStep")) {
                        JsonNumber integratorStep = scenarioParameters.getJsonNumber("integratorStep");
                        if (integratorStep != null) {
                            ScenarioParameter sParam = new ScenarioParameter("Fixed integrator step", integratorStep.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
                // Maximum run time
                    if (scenarioParameters.containsKey("maxRunTime")) {
                        JsonNumber maxRunTime = scenarioParameters.getJsonNumber("maxRunTime");
                        if (maxRunTime != null) {
                            ScenarioParameter sParam = new ScenarioParameter("maximum run time", maxRunTime.toString()); 
                            this.scenarioParameters.add(sParam);
                        }
                    }  
            }
            this.scenarioExcitations = new ArrayList<>();
            // The excitations array must be present; an entry is only kept when it has
            // excitationName, excitationDescription and a variables array, and entries missing any
            // of them are dropped without an error.
            excitations.forEach(excit -> {
                if (excit != null) {
                    JsonString name = ((JsonObject) excit).getJsonString("excitationName");
                    JsonString description = ((JsonObject) excit).getJsonString("excitationDescription");
                    if ((name != null) && (description != null)) {
                        JsonArray vars = ((JsonObject) excit).getJsonArray("variables");
                        if (vars != null) {
                            this.scenarioExcitations.add(new ScenarioExcitation(name, description, vars));
                        }
                    }
                }
            });

            this.scenarioProbes = new ArrayList<>();
            // Same filtering for probes: probeName, probeDescription and a varsToWatch array are
            // all needed, or the entry is skipped.
            probes.forEach(probe -> {
                if (probe != null) {
                    JsonString name = ((JsonObject) probe).getJsonString("probeName");
                    JsonString description = ((JsonObject) probe).getJsonString("probeDescription");
                    if ((name != null) && (description != null)) {
                        JsonArray vars = ((JsonObject) probe).getJsonArray("varsToWatch");
                        if (vars != null) {
                            this.scenarioProbes.add(new ScenarioProbe(name, description, vars));
                        }
                    }
                }
            });
            // Starts empty; setSimuObjResults fills it through addResult once Results.json has
            // been parsed.
            this.results = new ArrayList<Result>();
        }

        public String getId() {
            return this.id;
        }

        public String getScenarioName() {
            return this.name;
        }

        public String getScenarioComment() {
            return this.comment;
        }

        public ArrayList<ScenarioParameter> getScenarioParameters() {
            return this.scenarioParameters;
        }

        public String getBehaviorSelection() {
            return this.behaviorSelection;
        }

        public ArrayList<ScenarioExcitation> getScenarioExcitations() {
            return this.scenarioExcitations;
        }

        public ArrayList<ScenarioProbe> getScenarioProbes() {
            return this.scenarioProbes;
        }

        public void addResult (Result result) {
            this.results.add(result);
        }

        public ArrayList<Result> getResults() {
            return this.results;
        }

        public String getSimulatedModelName() {
            return this.simulatedModelName;
        }

    }

    /**
     * Reads and parses the source object's data on the first call and returns the cached object on
     * later calls. On failure the cache is cleared, so a later call tries the read again.
     */
    public SimulationObject getSimulationObject(EnoviaObject sourceObj, Method method)  throws IRGNConnector.ConnectorException  {
        // The cache is not keyed by sourceObj: until afterReportGeneration clears it, any call
        // gets the data read for the first source object of the report.
        if (this.simulationObject != null) {
            return this.simulationObject;
        }
	    try {
	        // The field is set before the reads because both read methods write into
	        // this.simulationObject, and the order of the two reads matters since results look up
	        // the scenarios.
	        this.simulationObject = new SimulationObject();
            readScenarioCategory(sourceObj,method);
            readResultCategory(sourceObj, method); 
	    }  catch (Exception e) {
            // The half-filled data is dropped, and the failure is logged with the report method
            // name and then rethrown as a connector exception.
            this.simulationObject = null;
            logger.error(method.getName() + " failed", e);
            throw new IRGNConnector.ConnectorException(e);
        }
        return this.simulationObject;
    }

    /**
     * Checks out the first scenario representation of the source object as a zip and parses
     * ScenarioSpecs.json into the cached SimulationObject.
     */
    public void readScenarioCategory(EnoviaObject sourceObj, Method method) throws  Exception {
        String[] replines = getFilesAttributesFromSimulationObject(sourceObj,method,"dsc_Scenario_Rep",NS_DSC_SCENARIO_CATEGORY_REF);
        // Only the first representation line is used, and the physical id is taken from the
        // seventh '|'-separated field of that line.
        String scenarioReppidV5 = replines[0].split("[|]")[6]; // physicalId V5Rep

         // "zip" makes readStream return a ZipInputStream over the whole checked-out content,
         // which is what the cast needs.
         ZipInputStream inputStream = (ZipInputStream) readStream(scenarioReppidV5, "2", scenarioReppidV5+ "_'ALTERNATIVE'.2=DBM_SimuObj", "zip");

            byte[] buffer = new byte[1024];
            int len;
            ZipEntry zipEntry = null;
            // getNextEntry moves past whatever is left of the current entry, so entries with other
            // names are skipped without being read.
            while((zipEntry = inputStream.getNextEntry()) != null) {
                if ((zipEntry.getName().equals("ScenarioSpecs.json")) || (zipEntry.getName().equals("System_Experiment_Report.html"))) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // ZipInputStream.available returns 0 once the current entry has been read to
                    // its end, so this loop copies one entry into baos in 1024-byte chunks.
                    while (inputStream.available() != 0){
                        len  = inputStream.read(buffer, 0, buffer.length);
                        if(len != -1) {
                            baos.write(buffer, 0, len);
                        }
                    }

                    if (zipEntry.getName().equals("ScenarioSpecs.json")) {
                        // Bytes are decoded as UTF-8.
                        String fContent = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                        JsonReader jr = Json.createReader(new StringReader(fContent));
                        JsonObject jsonContent = jr.readObject();
                        // If the zip held several ScenarioSpecs.json entries, each one would
                        // replace the scenario list, so the last one wins.
                        simulationObject.setSimuObjScenarioSpecs(jsonContent);
                    }
                }
            }
            // Closing the stream only releases the in-memory buffer that readStream produced,
            // since nothing on disk is open.
            inputStream.closeEntry();
            inputStream.close();
    }

    /**
     * Checks out the first result representation and gathers Results.json, every .txt log and
     * every .svg plot, then parses the results once all entries are read, so plots and logs can be
     * looked up whatever their order in the zip.
     */
    public void readResultCategory(EnoviaObject sourceObj, Method method)  throws Exception {

        String[] replines = getFilesAttributesFromSimulationObject(sourceObj,method,"dsc_Result_Rep",NS_DSC_RESULT_CATEGORY_REF);
        String resultReppidV5 = replines[0].split("[|]")[6]; // physicalId V5Rep

        ZipInputStream inputStream = (ZipInputStream) readStream(resultReppidV5, "2", resultReppidV5+ "_'ALTERNATIVE'.2=DBM_SimuObj", "zip");
        byte[] buffer =  new byte[1024];
        int len;
        ZipEntry zipEntry = null;
        JsonObject resultObject = null;
        // One single-entry map is added per matching entry, and lookups in setSimuObjResults and
        // Result scan the list in zip order.
        ArrayList<TreeMap<String,String>> dymolaLogTxt = new ArrayList<TreeMap<String,String>>();
        ArrayList<TreeMap<String,ImageObject>> svgPlots  = new ArrayList<TreeMap<String,ImageObject>>();

        while((zipEntry = inputStream.getNextEntry()) != null) {
            TreeMap<String,String> dymolaLogItem = new TreeMap<String,String>();             
            TreeMap<String,ImageObject> svgImage = new TreeMap<String,ImageObject>();             

            // Each entry is read in full and decoded as UTF-8 text; the .svg branch uses the raw
            // bytes from baos instead of the decoded text.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (inputStream.available() != 0){
                len  = inputStream.read(buffer, 0, buffer.length);
                if(len != -1) {
                    baos.write(buffer, 0, len);
                }
            }
            String fContent = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            // resultObject stays null unless the zip holds Results.json, and setSimuObjResults
            // then reads its "results" array, so that entry is needed.
            if (zipEntry.getName().equals("Results.json")) {                
                JsonReader jr = Json.createReader(new StringReader(fContent));
                resultObject = jr.readObject();
            }
            else if (zipEntry.getName().endsWith(".txt")) {
                dymolaLogItem.put(zipEntry.getName(),fContent);
                dymolaLogTxt.add(dymolaLogItem);
            }
            else if (zipEntry.getName().endsWith(".svg")) {
               ImageObject plot = new ImageObject(new MediaData.MediaBuf(baos.toByteArray()),ImageType.SVG);
               svgImage.put(zipEntry.getName(),plot);
               svgPlots.add(svgImage);
            }
        } 
        inputStream.closeEntry();
        inputStream.close();
        
        simulationObject.setSimuObjResults(resultObject, dymolaLogTxt, svgPlots);
    }

    /**
     * Runs two MQL expands: from the simulation object to its category instance of type
     * repReference, then from that instance to its representations of type repType. The result is
     * the second output split into lines.
     */
    public String[] getFilesAttributesFromSimulationObject(EnoviaObject sourceObj, Method method, String repType, String repReference)  throws IRGNConnector.ConnectorException {

        String busId=  null;
         // $1 to $6 are filled in order from the extra arguments of mqlCommand: object id,
         // relationship, type, the two selects and the dump separator.
         String mqlCmd = "expand bus $1 from rel $2 type $3 select bus $4 $5 dump $6";
        try {

            // Category instance of the given reference type connected to the simulation object
            busId = sourceObj.getPhysicalID();
            String relationshipName=  NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE;
            String categoryInstance = MqlUtil.mqlCommand(context, mqlCmd, busId,relationshipName,repReference,"physicalid","attribute[PLMEntity.V_Name]","|");
            // Takes the seventh '|'-separated field of the first expand's output as the physical
            // id of the category instance.
            String categoryInstancePhysicalId =  categoryInstance.split("[|]")[6];

            mqlCmd = "expand bus $1 from rel $2 type $3 select bus $4 $5 dump $6";

        // Representations of the category instance, listed one per line
            relationshipName=  NS_SIM_OBJ_SIMULATION_V5REP_INSTANCE_GENERIC;     
            busId = categoryInstancePhysicalId;
            String representations = MqlUtil.mqlCommand(context, mqlCmd, busId, relationshipName, repType, "physicalid","attribute[PLMEntity.V_Name]","|");

            // One string per output line; both callers only use element 0, and when there are no
            // representations that element is an empty string, so the split that follows in the
            // caller fails.
            return representations.split("\n");
      } catch (Exception e) {
        // The error is logged with the report method's name before it is wrapped, and the callers
        // then pass it on to getSimulationObject.
        logger.error(method.getName() + " failed", e);
        throw new IRGNConnector.ConnectorException(e);
      }
    }

    /**
     * Checks out the file of the given format attached to objectId and returns it as a String for
     * "string", as a ZipInputStream for "zip", or as null for any other outputFormat.
     */
    protected Object readStream(String objectId, String revision, String dataFormat, String outputFormat) throws Exception {
        Object data = null;

        BusinessObjectProxy boProxy = new BusinessObjectProxy(objectId, revision, dataFormat, false, false);
        ArrayList<BusinessObjectProxy> objList = new ArrayList<BusinessObjectProxy>();
        objList.add(boProxy);
        String url = context.getSession().getConnectString();
        // Checkout.doIt builds the export ticket that FcsClient.checkout needs for the file
        // transfer.
        TicketWrapper ticketWrapper = Checkout.doIt(context, url, objList);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Both the main and the correlated stream return the same baos, so every file the checkout
        // delivers is written into one buffer, one after the other.
        OutputStreamSource_2 oss = new OutputStreamSource_2()
        {
          protected OutputStream outputStream = baos;
          @Override
          public OutputStream getNextOutputStream(String sIgnored, boolean isMainDoc) throws IOException
          {
            return this.outputStream;
          }
          @Override
          public OutputStream getNextCorelatedOutputStream(String sIgnored) throws IOException
          {
            return this.outputStream;
          }
        };
        // The transfer runs to completion inside this call, so baos holds the whole content by the
        // time toByteArray runs.
        FcsClient.checkout(ticketWrapper.getExportString(), ticketWrapper.getActionURL(), null, null, oss, context.getSession().getConnectString(),null);

        byte[] contentInBytes = baos.toByteArray();
        if (outputFormat.equals("string")) {
            // new String(byte[]) decodes with the platform default charset, unlike the zip readers
            // above, which use UTF-8.
            data = new String(contentInBytes);
        }
        else if (outputFormat.equals("zip")) {
            data = new ZipInputStream(new ByteArrayInputStream(contentInBytes));

        }
        return data;
    }

    /**
     * Entry point for functional simulations; it wraps each parsed scenario in a ProxyObject so
     * that the Scenario methods below can reach it.
     */
    @RGNMethod(
            type = TYPE_FUNCTIONAL_SIMULATION,
            category = NS_CATEGORY_STUDY,
            nlsKey = NS_GET_SCENARIOS,
            cardinality = 2,
            returnType = TYPE_SCENARIO)
    public Object getFunctionalScenarios(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        List<ProxyObject> scenarioList = new ArrayList<ProxyObject>();
        try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject != null) {
                List<Scenario> scenarios = simulObject.getScenarios();
                if (scenarios != null) {
                    for (Scenario scenario : scenarios) {
                        // Ids count up from 0 under the source id, so a source "S" with three
                        // scenarios gives "S/0", "S/1" and "S/2".
                        String scenarioId = sourceObj.getId() + "/" + scenarioList.size();
                        scenarioList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO, scenario, scenarioId, sourceObj));
                    }
                }
            }
            return scenarioList;
        } catch (Exception e) {
            logger.error(method.getName() + " failed", e);
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Same as getFunctionalScenarios, registered for logical simulations.
     */
    @RGNMethod(
            type = TYPE_LOGICAL_SIMULATION,
            category = NS_CATEGORY_STUDY,
            nlsKey = NS_GET_SCENARIOS,
            cardinality = 2,
            returnType = TYPE_SCENARIO)
    public Object getLogicalScenarios(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        // An empty list, not null, is returned when no scenarios were parsed.
        List<ProxyObject> scenarioList = new ArrayList<ProxyObject>();
        try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject != null) {
                List<Scenario> scenarios = simulObject.getScenarios();
                if (scenarios != null) {
                    for (Scenario scenario : scenarios) {
                        String scenarioId = sourceObj.getId() + "/" + scenarioList.size();
                        scenarioList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO, scenario, scenarioId, sourceObj));
                    }
                }
            }
            return scenarioList;
        } catch (Exception e) {
            logger.error(method.getName() + " failed", e);
            throw new IRGNConnector.ConnectorException(e);
}
    }

    /**
     * Returns the first name from the "models" array, or null when there was none; errors are
     * wrapped without being logged here.
     */
    @RGNMethod(
        type = TYPE_FUNCTIONAL_SIMULATION,
        category = NS_CATEGORY_STUDY,
        nlsKey = NS_GET_MODEL,
        cardinality = 0,
        returnType = RGNMethod.STRING)
    public Object getFunctionalModel(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject == null) {
                return null;
            }
            return simulObject.getModel();
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }


/**
 * Same as getFunctionalModel, registered for logical simulations.
 */
@RGNMethod(
            type = TYPE_LOGICAL_SIMULATION,
            category = NS_CATEGORY_STUDY,
            nlsKey = NS_GET_MODEL,
            cardinality = 0,
            returnType = RGNMethod.STRING)
    public Object getLogicalModel(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject == null) {
                return null;
            }
            return simulObject.getModel();
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }


    /**
     * Same scenario listing, registered for system-behavior simulations; ids follow the same
     * "<source id>/<index>" pattern.
     */
    @RGNMethod(
        type = TYPE_SYSTEM_BEHAVIOR_SIMULATION,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_SCENARIOS,
		cardinality = 2,
		returnType = TYPE_SCENARIO)
	public Object getScenarios(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    List<ProxyObject> scenarioList = new ArrayList<ProxyObject>();
	    try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject != null) {
                List<Scenario> scenarios = simulObject.getScenarios();
                if (scenarios != null) {
                    for (Scenario scenario : scenarios) {
                        String scenarioId = sourceObj.getId() + "/" + scenarioList.size();
                        scenarioList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO, scenario, scenarioId, sourceObj));
                    }
                }
            }
            return scenarioList;
        } catch (Exception e) {
            logger.error(method.getName() + " failed", e);
            throw new IRGNConnector.ConnectorException(e);
		}
	}

    /**
     * Model name for system-behavior simulations, taken from the same cached SimulationObject.
     */
    @RGNMethod(
        type = TYPE_SYSTEM_BEHAVIOR_SIMULATION,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_MODEL,
		cardinality = 0,
		returnType = RGNMethod.STRING)
  	public Object getModel(EnoviaObject sourceObj, Method method, Object... args) throws IRGNConnector.ConnectorException {
		try {
            SimulationObject simulObject = getSimulationObject(sourceObj, method);
            if (simulObject == null) {
                return null;
            }
            return simulObject.getModel();
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
		}
	}

    /**
     * obj.getObject() is the Scenario that one of the scenario-listing methods stored in the
     * proxy.
     */
    @RGNMethod(
        type = TYPE_SCENARIO,
        category = NS_CATEGORY_STUDY,
	nlsKey = NS_GET_SCENARIO_NAME,
	cardinality = 0,
	returnType = RGNMethod.STRING)
    public Object getScenarioName(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
  	try {
		return obj.getObject().getScenarioName();
    	} catch (Exception e) {
        	throw new IRGNConnector.ConnectorException(e);
    	}
     }

    @RGNMethod(
        type = TYPE_SCENARIO,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_SCENARIO_COMMENT,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getScenarioComment(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
    	try {
			return obj.getObject().getScenarioComment();
    	} catch (Exception e) {
        	throw new IRGNConnector.ConnectorException(e);
    	}
  	}

    /**
     * Returns null when the scenario had no simulatedModel object.
     */
    @RGNMethod(
        type = TYPE_SCENARIO,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_SIMULATED_MODEL,
		cardinality = 0,
		returnType = RGNMethod.STRING)
	public Object getSimulatedModelName(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
  		try {
			return obj.getObject().getSimulatedModelName();
    		} catch (Exception e) {
        		throw new IRGNConnector.ConnectorException(e);
    		}
	}


    /**
     * Wraps each parameter as a ScenarioParameter proxy, in the fixed order that the Scenario
     * constructor builds.
     */
    @RGNMethod(
        type = TYPE_SCENARIO,
        category = NS_CATEGORY_STUDY,
        nlsKey = NS_GET_SCENARIO_PARAMETERS,
        cardinality = 2,
        returnType = TYPE_SCENARIO_PARAMETER)
    public Object getScenarioParameters(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        try {
            List<ProxyObject> sParamList = new ArrayList<ProxyObject>();
            ArrayList<ScenarioParameter> scenarioParameters = obj.getObject().getScenarioParameters();
            if (scenarioParameters == null) {
                return null;
            }
            for (ScenarioParameter scenarioParameter : scenarioParameters) {
                // The id uses the proxy's context object rather than the scenario, and counts from
                // 0 within this list.
                String sParamId = obj.getContext().getId() + "/" + sParamList.size();
                sParamList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_PARAMETER, scenarioParameter, sParamId, obj.getContext()));
            }
            return sParamList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }


    /**
     * Returns the behaviorSelection text as HTML rich text, or null when the scenario had none.
     */
    @RGNMethod(
        type = TYPE_SCENARIO,
        category = NS_CATEGORY_STUDY,
        nlsKey = NS_GET_SCENARIO_BEHAVIOR_SELECTION,
        cardinality = 0,
        returnType = RGNMethod.RICHTEXT)
    public Object getScenarioBehaviorSelection(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        try {
            String ret = obj.getObject().getBehaviorSelection();
            if (ret == null) return null;
                return new TextHTML(ret);
            } catch (Exception e) {
                throw new IRGNConnector.ConnectorException(e);
            }
    }

    /**
     * Lists the kept excitations; entries dropped by the Scenario constructor never reach the
     * report.
     */
    @RGNMethod(
	    type = TYPE_SCENARIO,
	    category = NS_CATEGORY_STUDY,
	    nlsKey = NS_GET_SCENARIO_EXCITATIONS,
	    cardinality = 2,
	    returnType = TYPE_SCENARIO_EXCITATION)
    public Object getScenarioExcitations(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
            List<ProxyObject> sExcitationList = new ArrayList<ProxyObject>();
            ArrayList<ScenarioExcitation> scenarioExcitations = obj.getObject().getScenarioExcitations();
            if (scenarioExcitations == null) {
                return null;
            }
            for (ScenarioExcitation scenarioExcitation : scenarioExcitations) {
                String sExcitationId = obj.getContext().getId() + "/" + sExcitationList.size();
                sExcitationList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_EXCITATION, scenarioExcitation, sExcitationId, obj.getContext()));
            }
            return sExcitationList;
	    } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Lists the kept probes, each wrapped as a ScenarioProbe proxy.
     */
    @RGNMethod(
	    type = TYPE_SCENARIO,
	    category = NS_CATEGORY_STUDY,
	    nlsKey = NS_GET_SCENARIO_PROBES,
	    cardinality = 2,
	    returnType = TYPE_SCENARIO_PROBE)
    public Object getScenarioProbes(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
            List<ProxyObject> sProbeList = new ArrayList<ProxyObject>();
            ArrayList<ScenarioProbe> scenarioProbes = obj.getObject().getScenarioProbes();
            if (scenarioProbes == null) {
                return null;
            }
            for (ScenarioProbe scenarioProbe : scenarioProbes) {
                String sProbeId = obj.getContext().getId() + "/" + sProbeList.size();
                sProbeList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_PROBE, scenarioProbe, sProbeId, obj.getContext()));
            }
            return sProbeList;
	    } catch (Exception e) {
	        throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Gives the label stored with the pair, for example "Tolerance" for a scenario parameter or
     * the "name" member for init variables and operator values.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_PARAMETER,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PARAMETER_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getParameterName(ProxyObject<ScenarioParameter, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().getParameterName();
    }

    /**
     * The value is the text stored in the pair, so numbers appear exactly as their JSON text.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_PARAMETER,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PARAMETER_VALUE,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getParameterValue(ProxyObject<ScenarioParameter, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getParameterValue();
    }

    /**
     * Name and description are always non-null, since excitations without them were dropped
     * earlier.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_EXCITATION,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_EXCITATION_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getExcitationName(ProxyObject<ScenarioExcitation, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getExcitationName();
    }

    @RGNMethod(
        type = TYPE_SCENARIO_EXCITATION,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_EXCITATION_DESCRIPTION,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getExcitationDescription(ProxyObject<ScenarioExcitation, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getExcitationDescription();
    }

    /**
     * Init variables reuse the ScenarioParameter type, so getParameterName and getParameterValue
     * read them.
     */
    @RGNMethod(
	    type = TYPE_SCENARIO_EXCITATION,
	    category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_EXCITATION_INIT_VARS,
		cardinality = 2,
		returnType = TYPE_SCENARIO_PARAMETER)
    public Object getListOfInitVars(ProxyObject<ScenarioExcitation, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
       try {
            List<ProxyObject> sParamList = new ArrayList<ProxyObject>();
            ArrayList<ScenarioParameter> scenarioParameters = obj.getObject().getListOfInitVars();
            if (scenarioParameters == null) {
                return null;
            }
            for (ScenarioParameter scenarioParameter : scenarioParameters) {
                String sParamId = obj.getContext().getId() + "/" + sParamList.size();
                sParamList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_PARAMETER, scenarioParameter, sParamId, obj.getContext()));
            }
            return sParamList;
	    } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Probe name and description are always non-null, since probes without them were dropped
     * earlier.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_PROBE,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getProbeName(ProxyObject<ScenarioProbe, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().getProbeName();
    }

    @RGNMethod(
        type = TYPE_SCENARIO_PROBE,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_DESCRIPTION,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getProbeDescription(ProxyObject<ScenarioProbe, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getProbeDescription();
    }

    /**
     * Wraps each watched variable as a ProbeVar proxy, in the order of varsToWatch.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_PROBE,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_VARS,
		cardinality = 2,
		returnType = TYPE_PROBE_VAR)
    public Object getListOfVarsToProbe(ProxyObject<ScenarioProbe, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
	        List<ProxyObject> sProbeVarsList = new ArrayList<ProxyObject>();
	        ArrayList<VarToProbe> varsToProbe = obj.getObject().getListOfVarsToProbe();
            if (varsToProbe == null) {
                return null;
            }
            for (VarToProbe varToProbe : varsToProbe) {
                String probeVarId = obj.getContext().getId() + "/" + sProbeVarsList.size();
                sProbeVarsList.add(new ProxyObject(this, reqInfo, TYPE_PROBE_VAR, varToProbe, probeVarId, obj.getContext()));
            }
            return sProbeVarsList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Never null, since variables without a varName were not built.
     */
    @RGNMethod(
        type = TYPE_PROBE_VAR,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_VAR_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getProbeVarName(ProxyObject<VarToProbe, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().getVarName();
    }

    /**
     * Returns an empty list when the variable had no signalOperators array.
     */
    @RGNMethod(
	    type = TYPE_PROBE_VAR,
	    category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_SIGNAL_OPERATORS,
		cardinality = 2,
		returnType = TYPE_PROBE_SIGNAL_OPERATOR)
    public Object getProbeSignalOperators(ProxyObject<VarToProbe, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
	        List<ProxyObject> signalOperatorsList = new ArrayList<ProxyObject>();
	        ArrayList<SignalOperator> signalOperators = obj.getObject().getListOfSignalOperators();
            if (signalOperators == null) {
                return null;
            }
            for (SignalOperator signalOperator : signalOperators) {
                String pSignalOperatorId = obj.getContext().getId() + "/" + signalOperatorsList.size();
                signalOperatorsList.add(new ProxyObject(this, reqInfo, TYPE_PROBE_SIGNAL_OPERATOR, signalOperator, pSignalOperatorId, obj.getContext()));
            }
            return signalOperatorsList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Either accessor may return null when the operator's JSON lacked "name" or "param".
     */
    @RGNMethod(
        type = TYPE_PROBE_SIGNAL_OPERATOR,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_SIGNAL_OPERATOR_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getSignalOperatorName(ProxyObject<SignalOperator, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().getSOname();
    }

    @RGNMethod(
        type = TYPE_PROBE_SIGNAL_OPERATOR,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_SIGNAL_OPERATOR_PARAM,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getSignalOperatorParam(ProxyObject<SignalOperator, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().getSOparam();
    }

    /**
     * Results are attached by setSimuObjResults, so this list is empty for scenarios that no entry
     * in Results.json refers to.
     */
    @RGNMethod(
	    type = TYPE_SCENARIO,
	    category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_RESULTS,
		cardinality = 2,
		returnType = TYPE_SCENARIO_RESULT)
    public Object getScenarioResults(ProxyObject<Scenario, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
            List<ProxyObject> scenarioResultsList = new ArrayList<ProxyObject>();
            ArrayList<Result> scenarioResults = obj.getObject().getResults();
            if (scenarioResults == null) {
                return null;
            }
            for (Result scenarioResult : scenarioResults) {
                String sResultId = obj.getContext().getId() + "/" + scenarioResultsList.size();
                scenarioResultsList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_RESULT, scenarioResult, sResultId, obj.getContext()));
            }
            return scenarioResultsList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Returns the resultName string from Results.json.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_RESULT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_RESULT_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getResultName(ProxyObject<Result, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    return obj.getObject().GetName();
    }

    /**
     * The log text found by setSimuObjResults: "" when the zip had no .txt entries, and null when
     * no entry matched logDymola.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_RESULT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_DYMOLA_LOG,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getDymolaLog(ProxyObject<Result, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getDymolaLog();
    }

    /**
     * Returns null rather than an empty list when the result had no "plots" array; plots without a
     * matching image are already left out.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_RESULT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PLOTS,
		cardinality = 2,
		returnType = TYPE_RESULT_PLOT)
    public Object getPlots(ProxyObject<Result, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
            List<ProxyObject> resultPlotsList= new ArrayList<ProxyObject>();
            ArrayList<Plot> resultPlots = obj.getObject().getPlots();
            if (resultPlots == null) {
                return null;
            }
            for (Plot resultPlot : resultPlots) {
                String plotId = obj.getContext().getId() + "/" + resultPlotsList.size();
                resultPlotsList.add(new ProxyObject(this, reqInfo, TYPE_RESULT_PLOT, resultPlot, plotId, obj.getContext()));
            }
            return resultPlotsList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * Returns null when the result had no "probeResults" array.
     */
    @RGNMethod(
        type = TYPE_SCENARIO_RESULT,
        category = NS_CATEGORY_STUDY,
        nlsKey = NS_GET_PROBE_RESULTS,
        cardinality = 2,
        returnType = TYPE_PROBE_RESULT)
    public Object getProbeResults(ProxyObject<Result, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
	    try {
            List<ProxyObject> resultProbesList= new ArrayList<ProxyObject>();
            ArrayList<ProbeResult> resultProbes = obj.getObject().getProbeResults();
            if (resultProbes == null) {
                return null;
            }
            for (ProbeResult resultProbe : resultProbes) {
                String probeResultId = obj.getContext().getId() + "/" + resultProbesList.size();
                resultProbesList.add(new ProxyObject(this, reqInfo, TYPE_PROBE_RESULT, resultProbe, probeResultId, obj.getContext()));
            }
            return resultProbesList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

    /**
     * The plot's display name from its "plotName" member.
     */
    @RGNMethod(
        type = TYPE_RESULT_PLOT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PLOT_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getPlotName(ProxyObject<Plot, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getPlotName();
    }

    /**
     * Returns the SVG ImageObject built from the matching zip entry's bytes.
     */
    @RGNMethod(
        type = TYPE_RESULT_PLOT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PLOT_IMAGE,
		cardinality = 0,
		returnType = RGNMethod.IMAGE)
    public Object getPlotImage(ProxyObject<Plot, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
       return obj.getObject().getPlotImage();
    }

    /**
     * Returns the probeResultName string from Results.json.
     */
    @RGNMethod(
        type = TYPE_PROBE_RESULT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_RESULT_NAME,
		cardinality = 0,
		returnType = RGNMethod.STRING)
    public Object getProbeResultName(ProxyObject<ProbeResult, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
        return obj.getObject().getProbeResultName();
    }

    /**
     * Operator values reuse the ScenarioParameter type, so their name and value are read with
     * getParameterName and getParameterValue.
     */
    @RGNMethod(
        type = TYPE_PROBE_RESULT,
        category = NS_CATEGORY_STUDY,
		nlsKey = NS_GET_PROBE_SIGNAL_OPERATOR,
		cardinality = 2,
		returnType = TYPE_SCENARIO_PARAMETER)
    public Object getListOfSignalOperatorValues(ProxyObject<ProbeResult, EnoviaObject> obj, Method method, Object... args) throws IRGNConnector.ConnectorException {
       try {
            List<ProxyObject> signalOperatorsList = new ArrayList<ProxyObject>();
            ArrayList<ScenarioParameter> signalOperators = obj.getObject().getListOfSignalOperatorValues();
            if (signalOperators == null) {
                return null;
            }
            for (ScenarioParameter signalOperator : signalOperators) {
                String pSignalOperatorId = obj.getContext().getId() + "/" + signalOperatorsList.size();
                signalOperatorsList.add(new ProxyObject(this, reqInfo, TYPE_SCENARIO_PARAMETER, signalOperator, pSignalOperatorId, obj.getContext()));
            }
            return signalOperatorsList;
        } catch (Exception e) {
            throw new IRGNConnector.ConnectorException(e);
        }
    }

}
