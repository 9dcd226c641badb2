/*
 * Exposes a system behavior study simulation to the report generator through annotated methods
 * that answer queries on study, assessment, results, assessment template, parameter and plot
 * window objects. The first query of a report calls getStudySimulation. It follows MQL relations
 * from the study object and checks files out through FCS into memory: the study JSON, every result
 * zip and the behavior library zips. From these it builds a StudySimulation tree of inner model
 * classes, kept in a field until afterReportGeneration clears it. Child objects are returned
 * wrapped in ProxyObject with the study as context, so later queries on them reach the same cached
 * tree. Plot windows are rendered to SVG from result CSV rows when asked for.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.connector.plm.services.EnoviaObject;
import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageType;
import com.lanvebex.catrgn.report.adapter.mediaobject.MediaData;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.richText.html.TextHTML;
import com.lanvebex.sbrc.catrgn.connector.SbrcAbstractPLMConnector;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.i18nNow;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.OutputStreamSource_2;
import com.matrixone.fcs.mcs.Checkout;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import matrix.db.BusinessObjectProxy;
import matrix.db.TicketWrapper;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Per-report state lives in studySimulation. The inner classes are non-static, so they share the
 * enclosing instance's regex fields; Results reads regexAssessmentName from here.
 */
public class Connector extends SbrcAbstractPLMConnector {

    /**
     * Relationship and type names inserted into the MQL queries of
     * getFilesAttributesFromStudySimulation and readModelCategory.
     */
    protected static final String NS_SYSTEM_BEHAVIOR_STUDY_SIMULATION = "SystemBehaviorStudySimulation";
    protected static final String NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE = "SIMObjSimulationCategoryInstance";
    protected static final String NS_SIM_OBJ_SIMULATION_REP_INSTANCE_GENERIC = "SIMObjSimulationRepInstanceGeneric";
    protected static final String NS_DSC_MODEL_CATEGORY_REF = "dsc_Model_Category_Ref";
    protected static final String NS_DSC_SCENARIO_CATEGORY_REF = "dsc_Scenario_Category_Ref";
    protected static final String NS_DSC_RESULT_CATEGORY_REF = "dsc_Result_Category_Ref";
    protected static final String NS_DSC_SIMULATION_DOCUMENT = "dsc_Simulation_Document";
    

    /**
     * Resource keys for the type labels, referenced by the RGNType annotations below.
     */
    protected static final String NS_TYPE_ASSESSMENT = "ReportGeneration.Type.Assessment";
    protected static final String NS_TYPE_RESULTS = "ReportGeneration.Type.Results";
    protected static final String NS_TYPE_ASSESSMENT_TEMPLATE = "ReportGeneration.Type.AssessmentTemplate";
    protected static final String NS_TYPE_PARAMETER = "ReportGeneration.Type.Parameter";
    protected static final String NS_TYPE_PARAMETER2 = "ReportGeneration.Type.Parameter2";
    protected static final String NS_TYPE_PLOT_WINDOW = "ReportGeneration.Type.PlotWindow";
   
    /**
     * Resource keys given as nlsKey to the RGNMethod annotations. The parameter name and value
     * keys are shared by the Parameter and Parameter2 methods.
     */
    protected static final String NS_GET_STUDY_DESCRIPTION = "ReportGeneration.Method.GetStudyDescription";
    protected static final String NS_GET_STUDY_ASSESSMENT_TEMPLATE_BASED_ON = "ReportGeneration.Method.GetStudyAssessmentTemplateBasedOn";
    protected static final String NS_GET_STUDY_ASSESSMENTS = "ReportGeneration.Method.GetAssessmentsFromStudy";
    protected static final String NS_GET_STUDY_ASSESSMENTS_RESULTS = "ReportGeneration.Method.GetAssessmentsResultsFromStudy";
    protected static final String NS_GET_STUDY_ASSESSMENT_TEMPLATES = "ReportGeneration.Method.GetAssessmentTemplatesFromStudy";
    protected static final String NS_GET_STUDY_TEMPLATE_DESCRIPTION = "ReportGeneration.Method.GetStudyTemplateDescription";
    protected static final String NS_GET_STUDY_TEMPLATE_BASE_CLASS_FULL_PATH = "ReportGeneration.Method.GetStudyTemplateBaseClassFullPath";
    protected static final String NS_GET_ASSESSMENT_DESCRIPTION = "ReportGeneration.Method.GetAssessmentDescription";
    protected static final String NS_GET_ASSESSMENT_NAME = "ReportGeneration.Method.GetAssessmentName";
    protected static final String NS_GET_ASSESSMENT_MODIFIERS = "ReportGeneration.Method.GetAssessmentModifiers";
    protected static final String NS_GET_ASSESSMENT_EXPERIMENT_SETUP = "ReportGeneration.Method.GetAssessmentExperimentSetup";
    protected static final String NS_GET_ASSESSMENT_RESULTS = "ReportGeneration.Method.GetAssessmentResults";
    protected static final String NS_GET_ASSESSMENT_LAST_RESULTS = "ReportGeneration.Method.GetAssessmentLastResults";
    protected static final String NS_GET_ASSESSMENT_ALL_RESULTS = "ReportGeneration.Method.GetAssessmentAllResults";
    protected static final String NS_GET_ASSESSMENT_DIAGRAM = "ReportGeneration.Method.GetAssessmentDiagram";
    protected static final String NS_GET_ASSESSMENT_PLOTS = "ReportGeneration.Method.GetAssessmentPlots";
    protected static final String NS_GET_RESULTS_ASSESSMENT_NAME = "ReportGeneration.Method.GetAssessmentNameFromResults";
    protected static final String NS_GET_RESULTS_ALIAS = "ReportGeneration.Method.GetResultsAlias";
    protected static final String NS_GET_RESULTS_VALUE = "ReportGeneration.Method.GetResultsValue";
    protected static final String NS_GET_RESULTS_DIAGRAM = "ReportGeneration.Method.GetResultsDiagram";
    protected static final String NS_GET_RESULTS_PLOTS = "ReportGeneration.Method.GetResultsPlots";
    protected static final String NS_GET_ASSESSMENT_TEMPLATE_BASE_CLASS_FULL_PATH = "ReportGeneration.Method.GetAssessmentTemplateBaseClassFullPath";
    protected static final String NS_GET_ASSESSMENT_TEMPLATE_DESCRIPTION = "ReportGeneration.Method.GetAssessmentTemplateDescription";
    protected static final String NS_GET_ASSESSMENT_TEMPLATE_NAME = "ReportGeneration.Method.GetAssessmentTemplateName";
    protected static final String NS_GET_ASSESSMENT_TEMPLATE_MODIFIERS = "ReportGeneration.Method.GetAssessmentTemplateModifiers";
    protected static final String NS_GET_PARAMETER_NAME = "ReportGeneration.Method.GetParameterName";
    protected static final String NS_GET_PARAMETER_VALUE = "ReportGeneration.Method.GetParameterValue";
    protected static final String NS_GET_PARAMETER_COMPONENT = "ReportGeneration.Method.GetParameterComponent";
    protected static final String NS_GET_ASSESSMENT_PLOT_TITLE = "ReportGeneration.Method.GetAssessmentPlotTitle";
    protected static final String NS_GET_ASSESSMENT_PLOT_IMAGE = "ReportGeneration.Method.GetAssessmentPlotImage";

    protected static final String NS_METHOD_GET_STUDY_DESCRIPTION = "getStudyDescription";
    protected static final String NS_METHOD_GET_STUDY_ASSESSMENT_TEMPLATE_BASED_ON = "getStudyAssessmentTemplateBasedOn";
    protected static final String NS_METHOD_GET_STUDY_ASSESSMENTS = "getAssessmentsFromStudy";
    protected static final String NS_METHOD_GET_STUDY_ASSESSMENTS_RESULTS = "getAssessmentsResultsFromStudy";
    protected static final String NS_METHOD_GET_STUDY_ASSESSMENT_TEMPLATES = "getAssessmentTemplatesFromStudy";
    protected static final String NS_METHOD_GET_STUDY_TEMPLATE_DESCRIPTION = "getStudyTemplateDescription";
    protected static final String NS_METHOD_GET_STUDY_TEMPLATE_BASE_CLASS_FULL_PATH = "getStudyTemplateBaseClassFullPath";
    protected static final String NS_METHOD_GET_ASSESSMENT_DESCRIPTION = "getAssessmentDescription";
    protected static final String NS_METHOD_GET_ASSESSMENT_NAME = "getAssessmentName";
    protected static final String NS_METHOD_GET_ASSESSMENT_MODIFIERS = "getAssessmentModifiers";
    protected static final String NS_METHOD_GET_ASSESSMENT_EXPERIMENT_SETUP = "getAssessmentExperimentSetup";
    protected static final String NS_METHOD_GET_ASSESSMENT_RESULTS = "getAssessmentResults";
    protected static final String NS_METHOD_GET_ASSESSMENT_DIAGRAM = "getAssessmentDiagram";
    protected static final String NS_METHOD_GET_ASSESSMENT_PLOTS = "getAssessmentPlots";
    protected static final String NS_METHOD_GET_RESULTS_ASSESSMENT_NAME = "getAssessmentNameFromResults";
    protected static final String NS_METHOD_GET_RESULTS_SIMULATORID = "getResultsSimulatorId";
    protected static final String NS_METHOD_GET_RESULTS_VALUE = "getResultsValue";
    protected static final String NS_METHOD_GET_RESULTS_DIAGRAM = "getResultsDiagram";
    protected static final String NS_METHOD_GET_RESULTS_PLOTS = "getResultsPlots";
    protected static final String NS_METHOD_GET_ASSESSMENT_TEMPLATE_BASE_CLASS_FULL_PATH = "getAssessmentTemplateBaseClassFullPath";
    protected static final String NS_METHOD_GET_ASSESSMENT_TEMPLATE_DESCRIPTION = "getAssessmentTemplateDescription";
    protected static final String NS_METHOD_GET_ASSESSMENT_TEMPLATE_NAME = "getAssessmentTemplateName";
    protected static final String NS_METHOD_GET_ASSESSMENT_TEMPLATE_MODIFIERS = "getAssessmentTemplateModifiers";
    protected static final String NS_METHOD_GET_PARAMETER_NAME = "getParameterName";
    protected static final String NS_METHOD_GET_PARAMETER_VALUE = "getParameterValue";
    protected static final String NS_METHOD_GET_PARAMETER_COMPONENT = "getParameterComponent";
    protected static final String NS_METHOD_GET_ASSESSMENT_PLOT_TITLE = "getAssessmentPlotTitle";
    protected static final String NS_METHOD_GET_ASSESSMENT_PLOT_IMAGE = "getAssessmentPlotImage";
   
    /**
     * Type name of the input object. It is the target type of the study methods and, with a PLM.
     * prefix, the default input type.
     */
    protected static final String TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION = "SystemBehaviorStudySimulation";
    /**
     * Each RGNType annotation declares a type that methods below return wrapped in ProxyObject and
     * accept as their first argument. The annotated constant is the type string those proxies
     * carry.
     */
    @RGNType(name = "Assessment", nlsKey = NS_TYPE_ASSESSMENT)
	protected static final String TYPE_ASSESSMENT = "Assessment";
    @RGNType(name = "AssessmentTemplate", nlsKey = NS_TYPE_ASSESSMENT_TEMPLATE)
    protected static final String TYPE_ASSESSMENT_TEMPLATE = "AssessmentTemplate";
    @RGNType(name = "Results", nlsKey = NS_TYPE_RESULTS)
	protected static final String TYPE_RESULTS = "Results";
    @RGNType(name = "Parameter", nlsKey = NS_TYPE_PARAMETER)
    protected static final String TYPE_PARAMETER = "Parameter";
    @RGNType(name = "Parameter2", nlsKey = NS_TYPE_PARAMETER2)
    protected static final String TYPE_PARAMETER2 = "Parameter2";
    @RGNType(name = "PlotWindow", nlsKey = NS_TYPE_PLOT_WINDOW)
    protected static final String TYPE_PLOT_WINDOW = "PlotWindow";
      
    /**
     * Static and shared by all instances; failures are logged here before being rethrown as
     * ConnectorException.
     */
    protected static final XLogger logger = XLoggerFactory.getXLogger(Connector.class.getCanonicalName());
    
    /**
     * Matches any text containing Assessment_. Because the leading group is greedy, group 2 starts
     * at the last occurrence, so a name like runAssessment_Brake gives Assessment_Brake.
     */
    private String regexOld = "(.*)(Assessment_(.*))" ;	
    /**
     * Appends an underscore and a timestamp shaped year-month-day_hour-minute-second, with month
     * 01 to 12, day 01 to 31 and hour 00 to 23. Group 2 still ends before the timestamp, so a key
     * of Assessment_Brake followed by a timestamp yields Assessment_Brake.
     */
    private String regexAssessmentName = regexOld + "_([0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])_(2[0-3]|[01][0-9])-[0-5][0-9]-[0-5][0-9])";		//new assessment result name with precisation of date
    /**
     * Same shape, but group 2 also encloses the timestamp. A simulator id taken from a zip name
     * therefore keeps its timestamp, and only text before the last Assessment_ is dropped.
     */
    private String regexSimulatorId = "(.*)(Assessment_(.*)_[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])_(2[0-3]|[01][0-9])-[0-5][0-9]-[0-5][0-9])";  //new result simulator Id for csv file
    
    private StudySimulation studySimulation = null;		//stores the information retrieved from a study simulation node
    
    /**
     * Maps the integrator setting of an experiment setup to a display label. Each label is stored
     * twice, once under a numeric code and once under a textual name, so both spellings resolve: 4
     * and lsodar both give Lsodar. A setting absent from the map gives null. The double-brace form
     * builds an anonymous HashMap subclass and fills it once when the class loads.
     */
    static public HashMap<String, String> integrators = new HashMap<String, String>() {{
    	put("4", "Lsodar");
    	put("lsodar", "Lsodar");
    	put("8", "Dassl");
    	put("dassl", "Dassl");
    	put("11", "Euler");
    	put("euler", "Euler");
    	put("12", "Runge-Kutta order 2"); 
    	put("rkfix2", "Runge-Kutta order 2"); 
    	put("13", "Runge-Kutta order 3"); 
    	put("rkfix3", "Runge-Kutta order 3"); 
    	put("14", "Runge-Kutta order 4"); 
    	put("rkfix4", "Runge-Kutta order 4"); 
    	put("15", "Radau IIa - order 5 stiff"); 
    	put("radau", "Radau IIa - order 5 stiff"); 
    	put("16", "Esdirk23a - order 3 stiff");
    	put("esdirk23a", "Esdirk23a - order 3 stiff");
    	put("17", "Esdirk34a - order 4 stiff");
    	put("esdirk34a", "Esdirk34a - order 4 stiff");
    	put("18", "Esdirk45a - order 5 stiff");
    	put("esdirk45a", "Esdirk45a - order 5 stiff");
    	put("19", "Dopri45 - order 5"); 
    	put("dopri45", "Dopri45 - order 5"); 
    	put("21", "Dopri853 - order 8"); 
    	put("dopri853", "Dopri853 - order 8"); 
    	put("24", "Sdirk34hw - order 4 stiff");
    	put("sdirk34hw", "Sdirk34hw - order 4 stiff");
    	put("26", "Cerk23 - order 3");
    	put("cerk23", "Cerk23 - order 3");
    	put("27", "Cerk34 - order 4");
    	put("cerk34", "Cerk34 - order 4");
    	put("28", "Cerk45 - order 5"); 
    	put("cerk45", "Cerk45 - order 5");
    	put("29", "Cvode - variable order"); 
    	put("cvode", "Cvode - variable order"); 
    	
    	// For the inline integrators the textual keys are mixed case, and lookups must match that
    	// case exactly.
    	put("101", "Inline Explicit Euler"); 
    	put("InlineExplicitEuler", "Inline Explicit Euler"); 
    	put("102", "Inline Implicit Euler"); 
    	put("InlineImplicitEuler", "Inline Implicit Euler"); 
    	put("103", "Inline Trapezoidal Method"); 
    	put("InlineTrapezoidal", "Inline Trapezoidal Method"); 
    	put("104", "Inline Mixed Implicit/Explicit Euler"); 
    	put("InlineMixedEuler", "Inline Mixed Implicit/Explicit Euler"); 
    	put("105", "Inline Explicit Runge Kutta"); 
    	put("InlineExplicitRungeKutta", "Inline Explicit Runge Kutta"); 
    	put("106", "Inline Implicit Runge Kutta"); 
    	put("InlineImplicitRungeKutta", "Inline Implicit Runge Kutta"); 
    	put("107", "Rosenbrock"); 
    	put("InlineRosenbrock", "Rosenbrock"); 
    	
    }};
    
    /**
     * Builds the label object from the key and the connector string resource named by EmxResource.
     */
    @Override
    public NlsString getNls(final String key) {
        return new I18nString(key, EmxResource.EMX_STRING_RESOURCE);
    }
    
    /**
     * Clearing the field makes getStudySimulation read the database again for the next report.
     */
    @Override
	public void afterReportGeneration() {
		// Clear Study knowledge
		studySimulation = null;
	}
    
	/**
	 * Returns a single entry: the study type with a PLM. prefix.
	 */
	@Override
	public List<String> getDefaultInputTypes() {
		return Arrays.asList("PLM." + TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION);
	}
    
	/**
	 * Base of the JSON-backed model classes. The getters read json again on every call and return
	 * null or an empty list when json is null. Only subclasses that build child lists, such as
	 * StudySimulation and StudyTemplate, parse ahead.
	 */
	class AbstractModel {
		JsonObject json = null;	//full JSON data
		
		/**
		 * Used by StudySimulation, which sets json later in setStudy.
		 */
		AbstractModel(){}
		AbstractModel(JsonObject jsonObject) {
			json = jsonObject;
		}
		/**
		 * Requires a string description key when json is set. The text is URL-decoded with the
		 * platform default charset, so a plus sign becomes a space and Brake%20test becomes Brake
		 * test.
		 */
		public String getDescription() {
			if (json != null) {
				return URLDecoder.decode(json.getString("description"));
			}
			else
				return null;
		}
		/**
		 * Walks postProcessing.plotWindows and wraps every entry as a PlotWindow keyed by its
		 * entry name. Each call builds new wrappers and a new list, so callers such as getAllPlots
		 * may add to the list without touching the model.
		 */
		public List<PlotWindow> getPlotWindows() {
			List<PlotWindow> rv = new ArrayList<>();
			// 1- stocker tous les plotWindows
			if (json != null && json.getJsonObject("postProcessing") != null && json.getJsonObject("postProcessing").getJsonObject("plotWindows") != null) {
				JsonObject jsonPlots = json.getJsonObject("postProcessing").getJsonObject("plotWindows");
				if (jsonPlots != null) {
					Set<String> names = jsonPlots.keySet();
					for (String name : names) {
						JsonObject jsonPlotWindow = jsonPlots.getJsonObject(name);
						if (jsonPlotWindow != null) {					
							rv.add(new PlotWindow(name, jsonPlotWindow));
						}
					}
				}
			}
			return rv;
		}
		/**
		 * Same walk as getPlotWindows, but keeps only windows whose isGeneric flag is true. Every
		 * window must carry a boolean isGeneric, because isGeneric reads it with getBoolean.
		 */
		public List<PlotWindow> getGenericPlotWindows() {
			List<PlotWindow> rv = new ArrayList<>();
			// 1- stocker tous les plotWindows
			if (json != null && json.getJsonObject("postProcessing") != null && json.getJsonObject("postProcessing").getJsonObject("plotWindows") != null) {
				JsonObject jsonPlots = json.getJsonObject("postProcessing").getJsonObject("plotWindows");
				if (jsonPlots != null) {
					Set<String> names = jsonPlots.keySet();
					for (String name : names) {
						JsonObject jsonPlotWindow = jsonPlots.getJsonObject(name);
						if (jsonPlotWindow != null) {					
							PlotWindow plotWindow = new PlotWindow(name, jsonPlotWindow);
							if (plotWindow.isGeneric())
									rv.add(plotWindow);
						}
					}
				}
			}
			return rv;
		}
		
		/**
		 * Filters getPlotWindows by key membership. The result follows plot window order, not the
		 * order of ids, and ids that match no window are ignored.
		 */
		public List<PlotWindow> getPlotWindowsById(List<String> ids) {
			List<PlotWindow> result = new ArrayList<>();
			List<PlotWindow> plotWindows = getPlotWindows();
			for(PlotWindow pw : plotWindows) {
				if (ids.contains(pw.getkey())) {
					result.add(pw);
				}
			}
			return result;
		}
		
		/**
		 * Wraps each entry of postProcessing.charts as a Chart keyed by its entry name. A missing
		 * postProcessing or charts object gives an empty list.
		 */
		public List<Chart> getCharts() {
			List<Chart> rv = new ArrayList<>();
			if (json != null && json.getJsonObject("postProcessing") != null && json.getJsonObject("postProcessing").getJsonObject("charts") != null) {
				JsonObject jsonCharts = json.getJsonObject("postProcessing").getJsonObject("charts");
				if (jsonCharts != null) {
					Set<String> names = jsonCharts.keySet();
					for (String name : names) {
						JsonObject jsonChart = jsonCharts.getJsonObject(name);
						if (jsonChart != null) {					
							rv.add(new Chart(name, jsonChart));
						}
					}
				}
			}
			return rv;
		}	
	}
	
	/**
	 * Root of the loaded study, filled by getStudySimulation in a fixed order. First setStudy from
	 * the scenario category, then the three result setters, then the study and assessment
	 * templates and the cockpits, then the magnitudes. The list setters append rather than
	 * replace, so each must run once per instance. Lookups are linear scans that return the first
	 * match or null.
	 */
	class StudySimulation extends AbstractModel {
		/**
		 * Array read from resources/units.json, or null when that resource is absent.
		 */
		JsonArray magnitudes = null;
		StudyTemplate studyTemplate = null;
		/**
		 * Filled by setStudy with one Assessment per key of the study JSON's assessments object.
		 */
		List<Assessment> assessments = new ArrayList<>();
		List<Results> assessmentsResults = new ArrayList<>();	//results accessible here to have access to experimentSetup and simulatorModifiers
		/**
		 * Diagrams and plot rows share their key with the matching Results entry, the simulator
		 * id, because readResultCategory stores all three under the same id.
		 */
		List<Diagram> assessmentsDiagrams = new ArrayList<>();
		List<Plots> assessmentsPlots = new ArrayList<>();
		List<AssessmentTemplate> assessmentTemplates = new ArrayList<>();

		StudySimulation() {
			super();
		}

		//From the JSON file
		public void setStudy(JsonObject jsonFile) {
			this.json = jsonFile;
			
			// Each key of assessments becomes an Assessment named by that key, so an assessment's
			// name is its JSON key, not a field inside it.
			JsonObject jsonAssessments = this.json.getJsonObject("assessments");
			if (jsonAssessments != null) {
				Set<String> keys = jsonAssessments.keySet();
				for (String key : keys) {
					JsonObject jsonA = jsonAssessments.getJsonObject(key);
					if (jsonA != null) {
						Assessment a = new Assessment(key, jsonA);
						assessments.add(a);
					}
				}
			}
		}
		/**
		 * The entries come from a TreeMap, so results are appended in ascending simulator id
		 * order; getAssessmentsResultsFromStudy hands them out in that order. A null map value
		 * becomes a Results with null JSON.
		 */
		public void setAssessmentsResults(TreeMap<String, JsonObject> treeMap) {
			for (Map.Entry<String, JsonObject> item : treeMap.entrySet()) {
				Results r = new Results(item.getKey(), item.getValue());
				assessmentsResults.add(r);
			}
		}
		public void setAssessmentsBaseDiagrams(TreeMap<String, ImageObject> treeMap) {
			for (Map.Entry<String, ImageObject> item : treeMap.entrySet()) {
				Diagram d = new Diagram(item.getKey(), item.getValue());
				assessmentsDiagrams.add(d);
			}
		}
		/**
		 * Each list holds one String array per CSV line of that result.
		 */
		public void setAssessmentsPlots(TreeMap<String, List<String[]>> treeMap) {
			for (Map.Entry<String, List<String[]>> item : treeMap.entrySet()) {
				Plots p = new Plots(item.getKey(), item.getValue());
				assessmentsPlots.add(p);
			}
		}
		/**
		 * Always creates the wrapper, even for null JSON, so getStudyTemplate is non-null once
		 * readModelCategory has run.
		 */
		public void setStudyTemplate(JsonObject jsonStudyTemplate) {
			studyTemplate = new StudyTemplate(jsonStudyTemplate);
		}
		public void setAssessmentTemplates(TreeMap<String, JsonObject> treeMap) {
			for (Map.Entry<String, JsonObject> item : treeMap.entrySet()) {
				AssessmentTemplate t = new AssessmentTemplate(item.getKey(), item.getValue());
				assessmentTemplates.add(t);
			}
		}
		public void setMagnitudes(JsonArray magnitudes) {
			this.magnitudes = magnitudes;
		}
		/**
		 * Requires a boolean isBasedOnTemplate in the study JSON.
		 */
		public boolean isBasedOnTemplate() {
			return json.getBoolean("isBasedOnTemplate");
		}
		/**
		 * getAllPlots treats advancedView specially and any other value as a cockpit id of the
		 * study template.
		 */
		public String getViewId() {
			return json.getString("viewId");
		}
		/**
		 * When the study is based on a template, modelName alone is the name used to look up the
		 * assessment template. Otherwise class and model are joined by a dot: referenceClassName
		 * Vehicle and modelName Brake give Vehicle.Brake.
		 */
		public String getAssessmentTemplateBasedOn() {
			if (isBasedOnTemplate()) {
				return json.getString("modelName");
			}
			else {
				return json.getString("referenceClassName") + "." + json.getString("modelName"); //Class.Model
			}
		}
		/**
		 * Once readModelCategory has run, the template object exists. A study without
		 * studyTemplate.json then yields null here, not the class.model fallback.
		 */
		public String getStudyTemplateBaseClassFullPath() {
			if (studyTemplate != null)
				return studyTemplate.getBaseClassFullPath();
			else
				return json.getString("referenceClassName") + "." + json.getString("modelName"); //Class.Model
		}
		public void readStudyTemplateCockpits(){
			if (studyTemplate != null)
				studyTemplate.readCockpits();
		}
		public StudyTemplate getStudyTemplate() {
			return studyTemplate;
		}

		public List<Assessment> getAssessments() {
			return assessments;
		}
		/**
		 * Matches on the JSON key, so a name from Results.getAssessmentName must equal the key
		 * exactly, including its Assessment_ prefix.
		 */
		public Assessment getAssessment(String name) {
			for (Assessment a : assessments) {
				if (a.getName().equals(name))
					return a;
			}
			return null;
		}
		public List<Results> getAssessmentsResults(){
			return this.assessmentsResults;
		}
		/**
		 * Looks up by simulator id, the key produced by getSimulatorIdFromZipName.
		 */
		public Results getAssessmentResults(String key){
			for (Results r : assessmentsResults) {
				if(r.getkey().equals(key))
					return r;
			}
			return null;
		}
		public Diagram getAssessmentDiagram(String key) {
			for (Diagram d : assessmentsDiagrams) {
				if(d.getkey().equals(key))
					return d;
			}
			return null;
		}
		public Plots getAssessmentPlots(String key) {
			for (Plots p : assessmentsPlots) {
				if(p.getkey().equals(key))
					return p;
			}
			return null;
		}

		public List<AssessmentTemplate> getAssessmentTemplates() {
			return assessmentTemplates;
		}
		/**
		 * Matches the name of the folder under which assessmentTemplate.json was found in a
		 * behavior zip.
		 */
		public AssessmentTemplate getAssessmentTemplate(String name){
			for (AssessmentTemplate t : assessmentTemplates) {
				if(t.getName().equals(name))
					return t;
			}
			return null;
		}
		public JsonArray getMagnitudes() {
			return magnitudes;
		}
	}

	/**
	 * Wraps studyTemplate.json, possibly with null JSON. The cockpit list stays empty until
	 * readCockpits runs.
	 */
	class StudyTemplate extends AbstractModel {
		List<Cockpit> cockpits = new ArrayList<>();		
		StudyTemplate(JsonObject json) {
			super(json);
		}
		public String getBaseClassFullPath() {
			if (json != null)
				return json.getString("baseClassFullPath");
			else
				return null;
		}
		
		/**
		 * Each cockpits entry must be an object with a cockpitContent.postProcessArea path,
		 * because the Cockpit constructor walks that path.
		 */
		public void readCockpits() {
			if (json != null) {
				JsonObject jsonCockpits = json.getJsonObject("cockpits");
				if (jsonCockpits != null) {
					Set<String> keys = jsonCockpits.keySet();
					for (String key : keys) {
						Cockpit cockpit = new Cockpit (key, jsonCockpits.getJsonObject(key));
						cockpits.add(cockpit);
					}
				}
			}
		}
		
		/**
		 * Returns the first cockpit whose key equals id; getAllPlots passes the study view id
		 * here.
		 */
		public Cockpit getCockpit(String id) {
			for (Cockpit cockpit : cockpits) {
				if(cockpit.getId().equals(id))
					return cockpit;
			}
			return null;
		}
	}

	// Target Application Format: Assessment, AssessmentTemplate
	class AbstractAssessment extends AbstractModel {
		/**
		 * The JSON key the object was stored under. getName returns it only when JSON is present,
		 * so a name-only AssessmentTemplate reports a null name.
		 */
		String key;
		AbstractAssessment(String key, JsonObject json) {
			super(json);
			this.key = key;
		}
		public String getName() {
			if (json != null)
				return key;
			else 
				return null;
		}
	}
	/**
	 * Built either from assessmentTemplate.json under its folder name, or from a name alone when
	 * the study is not based on a template. In the name-only form the JSON getters give null or
	 * empty lists, and getBaseClassFullPath gives the name.
	 */
	class AssessmentTemplate extends AbstractAssessment {
		
		AssessmentTemplate(String key, JsonObject json) {
			super(key, json);
		}
		
		AssessmentTemplate(String name) {
			super(name, null);	//only name
		}

		public String getBaseClassFullPath() {
			if (json != null)
				return json.getString("baseClassFullPath");
			else 
				return key;
		}
		/**
		 * Serialises constraints.exposedParameters back to JSON text. When JSON is set, both the
		 * constraints object and the array must exist.
		 */
		public String getExposedParameters() {
			if (json != null)
				return json.getJsonObject("constraints").getJsonArray("exposedParameters").toString();
			else 
				return null;
		}
		public String getExposedVariables() {
			if (json != null)
				return json.getJsonObject("constraints").getJsonArray("exposedVariables").toString();
			else 
				return null;
		}
		/**
		 * Object keyed by a dotted component.name; getAssessmentTemplateModifiers reads it.
		 */
		public JsonObject getModifiers() {
			if (json != null)
				return json.getJsonObject("modifiers");
			else 
				return null;
		}
	}

	/**
	 * One entry of the study's assessments object, keyed by its JSON key.
	 */
	class Assessment extends AbstractAssessment {
		
		Assessment(String key, JsonObject json) {
			super(key, json);
		}

		/**
		 * The result is always the assessmentAlias value; when the alias equals assessmentName,
		 * the name returned is the same text. Both keys must hold strings.
		 */
		public String getAssessmentName() {
			if (json != null)
				return json.getString("assessmentName")
						.equals(json.getString("assessmentAlias"))?json.getString("assessmentName"):json.getString("assessmentAlias");
			else 
				return null;
		}
		/**
		 * Kept as raw text so getAssessmentResults can compare it textually with the
		 * simulatorModifiers of a result.
		 */
		public String getModifiers () {
			if (json != null)	return json.getString("assessmentModifiers");
			else 	return null;
		}
		/**
		 * Object keyed by a dotted component.name whose entries hold a value string;
		 * getAssessmentModifiers reads it.
		 */
		public JsonObject getDisplayModifiers () {
			if (json != null)	return json.getJsonObject("displayModifiers");
			else 	return null;
		}
		public JsonObject getExperimentSetup () {
			if (json != null)	return json.getJsonObject("experimentSetup"); 
			else 	return null;
		}
		/**
		 * Falls back to the assessment key when json is null or has no lastSimulatorId, so lookups
		 * by simulator id then use the key.
		 */
		public String getLastSimulatorId() {
			if (json != null && json.containsKey("lastSimulatorId"))
				return json.getString("lastSimulatorId");
			else
				return key;
		}
		/**
		 * Scans resultInformations for the given simulator id and returns that entry's alias. When
		 * there is no entry, the assessment key is returned, not the simulator id. Expects json to
		 * be set.
		 */
		public String getResultAlias(String simulatorId) {	//gets the alias to map on the simulator id
			if(json.containsKey("resultInformations")) {
				JsonObject resultInfos = json.getJsonObject("resultInformations");
				if (resultInfos != null) {
					for (Object sim : resultInfos.keySet()) {	//for each results
						if (simulatorId.equals(sim)) {
							return resultInfos.getJsonObject(simulatorId).getString("alias");
						}
					}
				}
			}
			return key;
		}
	}
	/**
	 * One simulation result from results.json, keyed by simulator id. jsonResult is null when the
	 * zip held no results.json.
	 */
	class Results {
		
		String key;
		JsonObject jsonResult;
		
		Results(String key, JsonObject jsonR) {
			this.key = key;
			this.jsonResult = jsonR;
		}
		
		public String getkey() {
			return this.key;
		}
		/**
		 * Raw text compared against Assessment.getModifiers.
		 */
		public String getSimulatorModifiers() {	
			return jsonResult.getString("simulatorModifiers");
		}
		public JsonObject getResultsExperimentSetup() {
			return jsonResult.getJsonObject("experimentSetup"); 
		}
		public String getAssessmentName() {	
			// old format "Assessment_<assessment_name>"
			// new format: "Assessment_<assessment_name>_<timestampIso8601>"
			
			Pattern patternAssessment = Pattern.compile(regexAssessmentName);
			Matcher matcherAssessment = patternAssessment.matcher(key);
			
			// The pattern is compiled on every call. A key with a timestamp matches and loses it;
			// a key without one does not match and comes back unchanged. In both cases
			// Assessment_Brake is the outcome for that assessment.
			if(matcherAssessment.matches()) {
				return matcherAssessment.group(2);
			}
			return key;
		}
	}
	
	/**
	 * SVG image of baseDiagram.svg for one simulator id; the image is null when the zip held no
	 * diagram.
	 */
	class Diagram {
		
		String key;
		ImageObject image = null;
		
		Diagram(String key, ImageObject imageSVG) {
			this.key = key;
			this.image = imageSVG;
		}
		
		public String getkey() {
			return this.key;
		}
		public ImageObject getImage() {
			return image;	
		}		
	}
	
	/**
	 * Rows of results.csv for one simulator id, each row already split into cells. The list is
	 * empty when the zip held no CSV.
	 */
	class Plots {
		
		String key;
		List<String[]> data = null;
		
		Plots(String key, List<String[]> data) {
			this.key = key;
			this.data = data;
		}
		
		public String getkey() {
			return this.key;
		}
		public List<String[]> getData() {
			return data;
		}		
	}
	
	/**
	 * View over one postProcessing.plotWindows entry. plotImage starts null and is filled through
	 * setPlotImage; GetAssessmentPlotTitle hides the title while it is null.
	 */
	class PlotWindow {
		JsonObject jsonPlotWindow;
		String key; //plotWindow id
		ImageObject plotImage;	//generated SVG from Java renderer
		PlotWindow(String key, JsonObject jsonPlotWindow) {
			this.key = key;
			this.jsonPlotWindow = jsonPlotWindow;	//only pointer 
			this.plotImage = null;
		}
		public String getkey() {
			return this.key;
		}
		public String getTitle() {
			return this.jsonPlotWindow.getString("title");
		}
		public JsonObject getContent() {
			return this.jsonPlotWindow.getJsonObject("content");
		}
		/**
		 * Requires a containers object and returns the entry for plotId, or null when there is
		 * none.
		 */
		public JsonObject getContainers(String plotId) {
			return this.jsonPlotWindow.getJsonObject("containers").getJsonObject(plotId);
		}
		public ImageObject getPlotImage() {
			return plotImage;
		}
		public void setPlotImage(ImageObject imageSvg) {
			this.plotImage = imageSvg;
		}
		/**
		 * Requires an attached object with a string assessmentFullPath.
		 */
		public String getAttachedAssessmentFullPath() {
			return this.jsonPlotWindow.getJsonObject("attached").getString("assessmentFullPath");
		}
		public boolean isGeneric() {
			return this.jsonPlotWindow.getBoolean("isGeneric");
		}
	}
	
	/**
	 * View over one postProcessing.charts entry. The axis getters take the name of an axis object
	 * inside the chart JSON, such as primaryYAxis.
	 */
	class Chart {
		JsonObject jsonChart;
		String key; //chart id
		Chart(String key, JsonObject jsonChart) {
			this.key = key;
			this.jsonChart = jsonChart;	//only pointer 
		}
		
		public String getkey() {
			return this.key;
		}
		
		public String getTitle() {
			return this.jsonChart.getString("chartTitle");			
		}
		
		/**
		 * Series come from series.<groupId>. Primary-axis series come first, then secondary ones,
		 * each in key order; series on any other axis, including the abscissa, are left out. For
		 * example, a on secondaryYAxis, b on primaryYAxis and t on abscissa give b then a.
		 */
		public List<Series> getSeries(String seriesGroupId) {
			List<Series> rv = new ArrayList<>();
			List<Series> listPrimaryYAxis = new ArrayList<>();
			List<Series> listSecondaryYAxis = new ArrayList<>();
			JsonObject jsonSeriesGroup = this.jsonChart.getJsonObject("series").getJsonObject(seriesGroupId);
			if (jsonSeriesGroup != null) {
				Set<String> ids = jsonSeriesGroup.keySet();
				for (String idSerie : ids) {
					JsonObject jsonSeries = jsonSeriesGroup.getJsonObject(idSerie);
					if (jsonSeries != null) {					
						Series serie = new Series(idSerie, jsonSeries);
						if (serie.getYAxis().equals("primaryYAxis")) {listPrimaryYAxis.add(serie);} 
						else if (serie.getYAxis().equals("secondaryYAxis")) {listSecondaryYAxis.add(serie);}	
						
					}
				}
			}

			//orderedSeries 
			rv.addAll(listPrimaryYAxis);
			rv.addAll(listSecondaryYAxis);
			return rv;
		}
		
		/**
		 * Returns the id of the series whose yAxis is abscissa. When several qualify, the last in
		 * key order wins; with none, the default Time is kept.
		 */
		public String getAbscissa(String seriesGroupId) {
			// chart contains only 1 abscissa
			String rv = "Time";	//default
			JsonObject jsonSeriesGroup = this.jsonChart.getJsonObject("series").getJsonObject(seriesGroupId);
			if (jsonSeriesGroup != null) {
				Set<String> ids = jsonSeriesGroup.keySet();
				for (String idSerie : ids) {
					JsonObject jsonSeries = jsonSeriesGroup.getJsonObject(idSerie);
					if (jsonSeries != null && jsonSeries.getJsonObject("seriesOptions").getString("yAxis").equals("abscissa")) {
						rv = idSerie;
					}
				}
			}
			return rv;
		}
					
		/**
		 * Only a JSON null unit, whose text form is null, yields an empty string; a string value
		 * keeps its quotes in text form, so it never matches. The axis object and its axisUnit
		 * with a unit key must exist.
		 */
		public String getUnit(String YAxis) {
			if (this.jsonChart.getJsonObject(YAxis).getJsonObject("axisUnit").get("unit").toString().equals("null")) {
				return "";
			}
			else {
				return this.jsonChart.getJsonObject(YAxis).getJsonObject("axisUnit").getString("unit");
			}
		}
				
		/**
		 * Same rule as getUnit, applied to the magnitude key.
		 */
		public String getMagnitude(String YAxis) {
			if (this.jsonChart.getJsonObject(YAxis).getJsonObject("axisUnit").get("magnitude").toString().equals("null")) {
				return "";
			}
			else {
				return this.jsonChart.getJsonObject(YAxis).getJsonObject("axisUnit").getString("magnitude");
			}
		}
		
		/**
		 * Same rule, applied to the axis title key.
		 */
		public String getAxisTitle(String YAxis) {
			if (this.jsonChart.getJsonObject(YAxis).get("title").toString().equals("null")) {
				return "";
			}
			else {
				return this.jsonChart.getJsonObject(YAxis).getString("title");
			}
		}
		
		public String getType() {
			return this.jsonChart.getString("type");
		}
		
		/**
		 * Returns Java null for a JSON null fixedTime, otherwise the raw value. The key must be
		 * present.
		 */
		public JsonValue getfixedTime() {
			if(this.jsonChart.get("fixedTime").toString().equals("null")) {
				return null;
			}
			else {
				return this.jsonChart.get("fixedTime");
			}
		}
	}
	
	/**
	 * View over one series entry; its display options sit under seriesOptions.
	 */
	class Series {
		JsonObject jsonSeries;
		String key; //series id
		Series(String key, JsonObject jsonSeries) {
			this.key = key;
			this.jsonSeries = jsonSeries;	//only pointer 
		}
		
		public String getkey() {
			return this.key;
		}

		/**
		 * color is either a string or an object. When its JSON text contains pattern, the nested
		 * pattern.color is returned, so {pattern:{color:x}} gives x. A missing color gives an
		 * empty string.
		 */
		public String getColor() {
			if (this.jsonSeries.getJsonObject("seriesOptions").containsKey("color")) { 
				if (this.jsonSeries.getJsonObject("seriesOptions").get("color").toString().contains("pattern")) {	//serie.color is either a string or an object containing various keys
					return this.jsonSeries.getJsonObject("seriesOptions").getJsonObject("color").getJsonObject("pattern").getString("color");
				}
				else {
					return this.jsonSeries.getJsonObject("seriesOptions").getString("color");
				}
			}

			else {
				return "";
			}
		}
			
		public String getName() {
			if (this.jsonSeries.getJsonObject("seriesOptions").containsKey("name")) {
				return this.jsonSeries.getJsonObject("seriesOptions").getString("name");
			}
			else {
				return "";
			}
		}
		
		public String getDashStyle() {
			if (this.jsonSeries.getJsonObject("seriesOptions").containsKey("dashStyle")) {
				return this.jsonSeries.getJsonObject("seriesOptions").getString("dashStyle");
			}
			else {
				return "";
			}
		}
		
		/**
		 * Requires yAxis; getSeries sorts series on it.
		 */
		public String getYAxis() {
			return this.jsonSeries.getJsonObject("seriesOptions").getString("yAxis");
		}
		
		public String getMagnitude() {
			return this.jsonSeries.getString("magnitude");
		}
		
	}
	
	/**
	 * Built eagerly. The constructor turns each element of cockpitContent.postProcessArea.zones
	 * into a Zone keyed by that element's id string, and the elements must be objects.
	 */
	class Cockpit {
		JsonObject jsonCockpit;
		String key; //cockpit id
		List<Zone> zones; 
		Cockpit(String key, JsonObject jsonCockpit) {
			this.zones = new ArrayList<>();
			this.key = key; 
			this.jsonCockpit = jsonCockpit;	//only pointer 
			
			JsonArray jsonZones = this.jsonCockpit.getJsonObject("cockpitContent").getJsonObject("postProcessArea").getJsonArray("zones");
			
			if (jsonZones != null) {
				for (Object jsonZone : jsonZones) {
					 JsonObject zone = (JsonObject)jsonZone;
					 this.zones.add(new Zone(zone.getString("id"), zone));
				}
			}
		}
		public String getId() {
			return this.key;
		}
		/**
		 * Keeps zones of type plotZone in array order and returns their plotWindowId values.
		 * getAllPlots selects plot windows by these ids.
		 */
		public List<String> getPostProcessZonesPlotWindowId() {
			List<String> plotWindowIdList = new ArrayList<>();
			for (Zone zone : this.zones) {
				if (zone.getType().equals("plotZone")) {
					plotWindowIdList.add(zone.getPlotWindowId());
				}
			}
			return plotWindowIdList;
		}
	}
	
	/**
	 * One element of a cockpit zones array; type and plotWindowId are read when asked for.
	 */
	class Zone {
		JsonObject jsonZone;
		String key; 
		Zone(String key, JsonObject jsonZone) {
			this.key = key; 
			this.jsonZone = jsonZone;	//only pointer 
		}
		
		public String getId() {
			return this.key;
		}
		
		public String getType() {
			return this.jsonZone.getString("type");
		}
		
		public String getPlotWindowId() {
			return this.jsonZone.getString("plotWindowId");
		}
	}
	
	/**
	 * Name, component and value triple behind both Parameter and Parameter2 proxies. The
	 * two-argument form sets component to the empty string.
	 */
	class Parameter {
		
		String name;
		String component;
		String value;
		
		Parameter(String name, String component, String value) {
			this.name = name;
			this.component = component;
			this.value = value;
		}
		
		Parameter(String name, String value) {
			this.name = name;
			this.component = "";
			this.value = value;
		}
				
		public String getName() {
			return this.name;
		}
		
		public String getComponent() {
			return this.component;
		}
		
		public String getValue() {
			return value;
		}
	}
	
    //////////////////////////////
	// Connector methods
    /////////////////////////////
	
	/**
	 * Gets the study simulation, read once and then kept until the end of the report generation:
	 * the scenario category (study JSON), the result category (results.json, baseDiagram.svg and
	 * results.csv of each result zip), the model category (assessment and study templates) and
	 * the magnitudes of resources/units.json.
	 */
	public StudySimulation getStudySimulation (EnoviaObject sp, Method m) throws ConnectorException {
		// Loaded once per report. Later calls return the cached study whatever sp they pass, until
		// afterReportGeneration clears it. The object is assigned before the reads because each
		// reader fills it in place, and dropped again when a read fails.
		if (studySimulation != null)
			return studySimulation;

		try {
			studySimulation = new StudySimulation();
			readScenarioCategory(sp, m);
			readResultCategory(sp, m);
			readModelCategory(sp, m);
			readMagnitudes();
		} catch (Exception e) {
			studySimulation = null;
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
		return studySimulation;
	}
	

	/**
	 * Uses only the first document row, whose seventh field is passed to readStream as the ticket;
	 * the file text is parsed as one JSON object. When no scenario category is found, the helper
	 * returns null and the study JSON stays unset.
	 */
	public void readScenarioCategory (EnoviaObject sp, Method m) throws Exception {
		String[] studies_json_file_attrs = getFilesAttributesFromStudySimulation(sp, m, NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE, NS_DSC_SCENARIO_CATEGORY_REF);
		if (studies_json_file_attrs != null) {
			String attrs[] = studies_json_file_attrs[0].split("[|]");
			String fcsTicket = attrs[6];
			String studies_json_file = (String)readStream(fcsTicket, "1", fcsTicket + "_''.1", "string");
			JsonObject jsonFile = Json.createReader(new StringReader(studies_json_file)).readObject();
			studySimulation.setStudy(jsonFile);
		}
	}


	/**
	 * Handles every result document row, each a zip. Only results.json, baseDiagram.svg and
	 * results.csv are read; other entries are skipped. All three maps get an entry for every zip,
	 * holding null or an empty list when a file is missing. A later zip with the same simulator id
	 * replaces the earlier one.
	 */
	public void readResultCategory(EnoviaObject sp, Method m) throws ConnectorException {
		TreeMap<String, JsonObject> outputJsonFiles = new TreeMap<String, JsonObject>();	//simulation properties
		TreeMap<String, ImageObject> outputDiagramsSvg = new TreeMap<String, ImageObject>(); //base diagram
		TreeMap<String, List<String[]>> outputCsv = new TreeMap<String, List<String[]>>(); //results csv lines
		try {
			String[] outputs = getFilesAttributesFromStudySimulation(sp, m, NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE, NS_DSC_RESULT_CATEGORY_REF);
			if (outputs != null) {
				// for each output
				for (int i = 0; i < outputs.length; i++) {
					String[] outputAttrs = outputs[i].split("[|]");

					// getMcsTicket
					String zipMcsTicket = outputAttrs[6];
					// Keeps the text before the first dot: Assessment_Brake.zip gives
					// Assessment_Brake, and a name with more dots loses everything after the
					// first.
					String zipFileName = outputAttrs[7].split("[.]")[0];
					String simulatorId = getSimulatorIdFromZipName(zipFileName);
					
					// retrieve baseDiagram.svg / results.json / results.csv from zip
					JsonObject targetResult = null;
					ImageObject baseDiagramSvg = null;
					List<String[]> result = new ArrayList<>();
					ZipInputStream zis = (ZipInputStream) readStream(zipMcsTicket, "1", zipMcsTicket + "_''.1", "zip");
					byte[] buffer = new byte[1024];
					ZipEntry zipEntry = null;
					while ((zipEntry = zis.getNextEntry()) != null) {
						if ((zipEntry.getName().equals("results.json"))
							|| (zipEntry.getName().equals("baseDiagram.svg"))
							|| (zipEntry.getName().equals("results.csv"))
							) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Copies the current entry in 1 KB chunks. available() on a
							// ZipInputStream reports 0 once the entry is exhausted, which ends the
							// loop.
							while (zis.available() != 0) {
								int len = zis.read(buffer, 0, buffer.length);
								if (len != -1) {
									baos.write(buffer, 0, len);
								}
							}
							if (zipEntry.getName().equals("results.json")) {
								String outputContent = new String(baos.toByteArray(), StandardCharsets.UTF_8);
								targetResult = Json.createReader(new StringReader(outputContent)).readObject();
							}
							else if (zipEntry.getName().equals("baseDiagram.svg")) {
								// The bytes pass through a String decoded and re-encoded as UTF-8.
								String outputContent = new String(baos.toByteArray(), StandardCharsets.UTF_8);
								baseDiagramSvg = new ImageObject(MediaData.fromBytes(outputContent.getBytes(StandardCharsets.UTF_8)), ImageType.SVG); 
							}
							else if (zipEntry.getName().equals("results.csv")) {
								InputStreamReader resultStreamReader = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), StandardCharsets.UTF_8);
								BufferedReader reader = new BufferedReader(resultStreamReader);
								String nextLine;
								while ((nextLine = reader.readLine()) != null) {
									String[] line;
									// A line containing a quote is taken as fully quoted: its
									// outer characters are cut and the rest is split on
									// quote-comma-quote, so "t","x" gives t and x. Other lines
									// split on plain commas. String.split drops trailing empty
									// cells, so a,b,, gives only a and b.
									if (nextLine.contains("\"")) {
										line = nextLine.substring(1, nextLine.length()-1).split("\",\"");
									}
									else {
										line = nextLine.split(",");
									}
									result.add(line);
								}
								reader.close();								
							}
							baos.close();
						}

					}
					// Keyed by simulator id, so the results, diagram and CSV rows of one zip share
					// a key, and the TreeMap orders them by id.
					outputJsonFiles.put(simulatorId, targetResult);	// put in a map only the results and not the json_file
					outputDiagramsSvg.put(simulatorId, baseDiagramSvg);	// put in a map only the results and not the json_file
					outputCsv.put(simulatorId, result);
											
					zis.closeEntry();
					zis.close();
				}					
			}
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
		// Reached only when every zip was read, because any failure rethrows before this point.
		studySimulation.setAssessmentsResults(outputJsonFiles);
		studySimulation.setAssessmentsBaseDiagrams(outputDiagramsSvg);
		studySimulation.setAssessmentsPlots(outputCsv);
	}


	/**
	 * Finds behavior library references through the model category and reads their zips. An entry
	 * path of four parts ending in assessmentTemplate.json stores the template under its third
	 * part, so a/b/Brake/assessmentTemplate.json is stored under Brake. A path of three parts
	 * ending in studyTemplate.json sets the study template, and if several do, the last one read
	 * wins. Matching names at other depths are parsed but dropped.
	 */
	public void readModelCategory (EnoviaObject sp, Method m) throws Exception {
		TreeMap<String, JsonObject> assessmentsTemplates = new TreeMap<>();
		JsonObject studyTemplate = null;
		try {
			// retrieves all object connected to relation dsc_Model_category in charge of conserving data of modeling (i.e inputs e.g assessment templates and other)
			String q = "print bus $1 select $2 dump $3";
			// The output is split into records on the dump separator, and each record's
			// comma-separated fields are checked below.
			String relModelToBRpathsFromBusInput = MqlUtil.mqlCommand(context, q, sp.getPhysicalID(), "relationship.to["+NS_DSC_MODEL_CATEGORY_REF+"].relationship[VPLMrel/PLMConnection/V_Owner].to.paths[SemanticRelation].path", "|");
			String relModelToBRpathsFromBus[] = relModelToBRpathsFromBusInput.split("[|]");
			for (int i = 0; i < relModelToBRpathsFromBus.length; i++) {
				String relModelToBRpathsINfo[] = relModelToBRpathsFromBus[i].split(",");
				// Only records whose first two fields equal these literals are followed. The third
				// field is the object whose related physicalid is then used as the checkout
				// ticket.
				if (relModelToBRpathsINfo.length>2 && "SemanticRelation^businessobject".equals(relModelToBRpathsINfo[0]) && "Behavior_Continuous_BehLibRef".equals(relModelToBRpathsINfo[1])){
					String behavioursId = relModelToBRpathsINfo[2];	//keep BehaviouId
					String behavioursMcsTicket = MqlUtil.mqlCommand(context, q, behavioursId, "relationship.to.physicalid", "|");
					ZipInputStream zis = (ZipInputStream) readStream(behavioursMcsTicket, "1", behavioursMcsTicket + "_'EXTENDED'.1=CATSysResourcesSD", "zip");
					byte[] buffer = new byte[1024];
					ZipEntry zipEntry = null;
					while ((zipEntry = zis.getNextEntry()) != null) {
						if ((zipEntry.getName().endsWith("assessmentTemplate.json")) 
						|| (zipEntry.getName().endsWith("studyTemplate.json")) ) {
							// Entry names may use backslash or slash. Backslash is tried first,
							// and slash only when that split gives a single part.
							String[] name = zipEntry.getName().split("\\\\");
							if (name.length == 1) {
								name = zipEntry.getName().split("/");
							}
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							while (zis.available() != 0) {
								int len = zis.read(buffer, 0, buffer.length);
								if (len != -1) {
									baos.write(buffer, 0, len);
								}
							}
							String assessmentContent = new String(baos.toByteArray(), StandardCharsets.UTF_8);
							JsonObject templateJson = Json.createReader(new StringReader(assessmentContent)).readObject();
							if (name.length ==4 && name[3].equals("assessmentTemplate.json")) {
								assessmentsTemplates.put(name[name.length-2], templateJson);
							}
							else if (name.length==3 && name[2].equals("studyTemplate.json")) {
								studyTemplate = templateJson;
							}
							baos.close();
						}
					}							
					zis.closeEntry();
					zis.close();
				}
			}
		}catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
		// The study template is always wrapped here, even when no studyTemplate.json was found.
		// Cockpits are parsed only after it is set, and readCockpits appends, so this runs once per
		// loaded study.
		studySimulation.setStudyTemplate(studyTemplate);
		studySimulation.setAssessmentTemplates(assessmentsTemplates);
		studySimulation.readStudyTemplateCockpits();
	}

	/**
	 * Runs one expand from the study over the category instance relationship to objects of the
	 * given category type. If that gives exactly eight fields, one row, a second expand from that
	 * object lists its simulation documents. Returns one string per document row, fields still
	 * joined by the dump character. Returns null otherwise, for example with zero or several
	 * matching categories.
	 */
	public String[] getFilesAttributesFromStudySimulation(EnoviaObject sp, Method m, String relationship, String entityCategory) throws ConnectorException {
		String filenames[] = null;
		String q = "expand bus $1 from rel $2 type $3 select bus $4 $5 dump $6";
		try {
			// get vault ticket id (fcsTicket) from relations : study simulation -> category instance -> repInstanceGeneric -> documents
			String studySimulObject[] = MqlUtil.mqlCommand(context, q, sp.getPhysicalID(), NS_SIM_OBJ_SIMULATION_CATEGORY_INSTANCE, entityCategory, "physicalid", "attribute[PLMEntity.V_Name]", "|").split("[|]");
			if (studySimulObject.length == 8) {
				String idInputGeneric = studySimulObject[6];
				// Rows are split on newlines, one per document, and callers split each row on the
				// dump separator themselves.
				filenames = MqlUtil.mqlCommand(context, q, idInputGeneric, NS_SIM_OBJ_SIMULATION_REP_INSTANCE_GENERIC, NS_DSC_SIMULATION_DOCUMENT, "physicalid", "attribute[PLMEntity.V_Name]", "|").split("\n");
			}
			
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
		return filenames;
	}
	
	/**
	 * Checks one file out through FCS into memory. Both stream callbacks return the same buffer,
	 * so everything the checkout writes ends up in one byte array. resultType "string" gives a
	 * String decoded as UTF-8, "zip" an in-memory ZipInputStream, and any other
	 * value null. The caller closes the returned stream.
	 */
	protected Object readStream(String fcsTicket, String revision, String fileName, String resultType) throws Exception {
		Object data = null;
		// Both callers pass revision 1 and a file name built from the ticket.
		BusinessObjectProxy busProxy = new BusinessObjectProxy(fcsTicket, revision, fileName, false, false);
		ArrayList<BusinessObjectProxy> inputs = new ArrayList<BusinessObjectProxy>();
		inputs.add(busProxy);
		// Checkout.doIt prepares the transfer, and FcsClient.checkout then streams the file into
		// the anonymous source below.
		TicketWrapper t = Checkout.doIt(context, context.getSession().getConnectString(), inputs);        
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamSource_2 oss = new OutputStreamSource_2() {
			protected OutputStream outputStream = baos;
			public OutputStream getNextOutputStream(String s, boolean isRef) throws IOException {
				return outputStream;
			}
			public OutputStream getNextCorelatedOutputStream(String s) throws IOException {
				return outputStream;
			}
		};        

		FcsClient.checkout(t.getExportString(), t.getActionURL(), null, null, oss, context.getSession().getConnectString(), null);       
		byte[] contentInBytes = baos.toByteArray();
		if (resultType.equals("string")) {
			data = new String(contentInBytes, StandardCharsets.UTF_8);	
		}
		else if (resultType.equals("zip")) {
			data = new ZipInputStream(new ByteArrayInputStream(contentInBytes));	
		}
		return data;
	}
	
	/**
	 * Reads the unit list from resources/units.json on the class path and stores the array under
	 * results as it is. Without that resource, magnitudes stay null.
	 */
	private void readMagnitudes() {
		JsonArray magnitudes = null;
		InputStream in = this.getClass().getClassLoader().getResourceAsStream("resources/units.json");
		if (in != null) {
			try (JsonReader reader = Json.createReader(in)) {
				JsonObject json = reader.readObject();
				magnitudes = json.getJsonArray("results");
			}
		}
		studySimulation.setMagnitudes(magnitudes);
	}
	
	private String getSimulatorIdFromZipName(String zipFileName) {
		// Tries the name with a timestamp first, then the name without it;
		// otherwise the zip file name itself is the simulator id
		
		Pattern pattern = Pattern.compile(regexSimulatorId);
		Matcher matcher = pattern.matcher(zipFileName);
		
		// A name of run_Assessment_Brake followed by a timestamp yields Assessment_Brake with its
		// timestamp, and run_Assessment_Brake yields Assessment_Brake. A name without Assessment_
		// comes back unchanged.
		if(matcher.matches()) {	//with timestamp
			return matcher.group(2);
		}
		else {
			Pattern patternOld = Pattern.compile(regexOld);
			Matcher matcherOld = patternOld.matcher(zipFileName);
			if(matcherOld.matches()) {	//without timestamp
				return matcherOld.group(2);
			}
		}
		return zipFileName;
	}
	
	/**
	 * Looks up a label in the connector string resource for the request language held in reqInfo.
	 */
	public String getNLSMessage(String key) {
		return EnoviaResourceBundle.getProperty(context,
				EmxResource.EMX_STRING_RESOURCE,
				i18nNow.getLocale(reqInfo.getLanguage()),
				key);
	}
	
	/**
	 * Same lookup, in the magnitude resource.
	 */
	public String getNLSMagnitude(String key) {
		return EnoviaResourceBundle.getProperty(context,
				EmxMagnitudesResource.EMX_STRING_RESOURCE,
				i18nNow.getLocale(reqInfo.getLanguage()),
				key);
	}

	/**
	 * Collects plot windows and charts for one assessment, renders them with the CSV rows of the
	 * given simulator id, and wraps each rendered window as a PlotWindow proxy. In advancedView it
	 * merges the assessment's own windows and charts, the study template's generic windows with
	 * all its charts, and those of the assessment template the study is based on. Any other view
	 * id names a cockpit of the study template, and only windows listed by its plot zones are
	 * taken. If that cockpit is missing, nothing is rendered and the list is empty.
	 */
	private List<ProxyObject<PlotWindow, EnoviaObject>> getAllPlots (EnoviaObject sp, Method m, Assessment a, String simulatorId) throws ConnectorException {
		List<ProxyObject<PlotWindow, EnoviaObject>> plotWindowsProxies = new ArrayList<>();
		List<PlotWindow> plotWindows = null;
		List<Chart> charts =  null;
		StudySimulation simulation = getStudySimulation(sp, m);
		
		if (simulation != null) {	
			JsonArray mags = simulation.getMagnitudes();
			
			// Get Plot for assessment only if logic respected : base on template + cockpit 
			String viewId = simulation.getViewId();
			
			// Null when no assessment template carries that name.
			AssessmentTemplate templateBasedOnObject = simulation.getAssessmentTemplate(simulation.getAssessmentTemplateBasedOn());
			
			
			if (viewId.equals("advancedView")) {	//advanced Plot
				plotWindows = a.getPlotWindows();	//all plots of assessment supposed generic
				charts = a.getCharts();
				
				//get study plots
				StudyTemplate studyBasedOnObject = simulation.getStudyTemplate();
				if (studyBasedOnObject != null) {	
					List<PlotWindow> studyPlotWindows = studyBasedOnObject.getGenericPlotWindows();	
					plotWindows.addAll(studyPlotWindows);
					List<Chart> studyCharts = studyBasedOnObject.getCharts();
					charts.addAll(studyCharts);
				}
				
				
				//get AssessmentTemplate.basedOn charts/plots
				if (templateBasedOnObject != null) {
					List<PlotWindow> basedOnPlotWindows = templateBasedOnObject.getPlotWindows();
					plotWindows.addAll(basedOnPlotWindows);
					charts.addAll(templateBasedOnObject.getCharts());
				}
			}
			else {	//Cockpit 
				StudyTemplate studyBasedOnObject = simulation.getStudyTemplate();
				if (studyBasedOnObject != null) {	//study studyTemplate	
					Cockpit cockpit = studyBasedOnObject.getCockpit(viewId);	//get cockpit from study template
					if (cockpit != null) {	//check if cockpit exists
						List<String> plotWindowIds = cockpit.getPostProcessZonesPlotWindowId();	//get plotWindows ids exposed by the cockpit
						
						plotWindows = studyBasedOnObject.getPlotWindowsById(plotWindowIds);	//get plotWindows exposed of the cockpit (not attached)
						charts = studyBasedOnObject.getCharts();	//get all charts available in the study template
					
						if (templateBasedOnObject != null) {
							plotWindows.addAll(templateBasedOnObject.getPlotWindowsById(plotWindowIds));	//get plotWindows exposed of the cockpit (not attached)
							charts.addAll(templateBasedOnObject.getCharts());	//get all charts available in the assessment template	
						}
					}	
				}
			}
			
			// Render plot if non null (=basedOn + cockpit defined)
			if (plotWindows != null && charts != null) {
				Plots plots = simulation.getAssessmentPlots(simulatorId);
				// Without CSV rows for the simulator id, the renderer gets an empty list.
				PlotsSVGRenderer r = new PlotsSVGRenderer(this, a.getAssessmentName(), plots != null ? plots.getData() : new ArrayList<>(), plotWindows, charts, mags);
				List<PlotWindow> generatedPlotWindows = r.render();
				if (generatedPlotWindows != null) {
					for(PlotWindow pw : generatedPlotWindows)
					{
						// Proxy ids are the study id plus the position in this list, so they
						// restart at 0 on every call.
						String proxyId = sp.getId() + "/" + plotWindowsProxies.size();
						plotWindowsProxies.add(new ProxyObject<PlotWindow, EnoviaObject>(this, reqInfo, TYPE_PLOT_WINDOW, pw, proxyId, sp));
					}
				}
			}
		}		
		return plotWindowsProxies;
	}
	
	//////////////////////////////
	// Study methods
	/////////////////////////////
	
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_DESCRIPTION, cardinality = 0, returnType = RGNMethod.RICHTEXT)
    public Object getStudyDescription(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
    	// Returns the decoded study description as rich text, or null without one. Any exception
    	// from loading or decoding is wrapped in ConnectorException.
    	try {
			StudySimulation simulation = getStudySimulation(sp, m);
			if (simulation == null) {
				return null;
			}
			else {
				String s = simulation.getDescription();
				if (s == null)
					return null;
				else
					return new TextHTML(s);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
    }

    // returns the assessment template related to the assessment set as current (red flag)
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_ASSESSMENT_TEMPLATE_BASED_ON, cardinality = 0, returnType = TYPE_ASSESSMENT_TEMPLATE)
    public Object getStudyAssessmentTemplateBasedOn(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
		// When the study is based on a template, returns the matching loaded template proxied
		// under its name, or null if none matches. Otherwise returns a name-only template proxied
		// under the class.model id.
		StudySimulation simulation = getStudySimulation(sp, m);
		if (simulation != null){
			String templateId = simulation.getAssessmentTemplateBasedOn();	//+ red flag
			if (simulation.isBasedOnTemplate()) {
				AssessmentTemplate a = simulation.getAssessmentTemplate(templateId);
				if (a != null)
					return new ProxyObject<AssessmentTemplate, EnoviaObject>(this, reqInfo, TYPE_ASSESSMENT_TEMPLATE, a, a.getName(), sp);
			}
			else {
				AssessmentTemplate a = new AssessmentTemplate(templateId);	//we don't keep the information of modifiers/postProcessing/constraints in the case of the basedOnModel (no .json info) 
				return new ProxyObject<AssessmentTemplate, EnoviaObject>(this, reqInfo, TYPE_ASSESSMENT_TEMPLATE, a, templateId, sp);
			}
		}
		return null;
    }

    /**
     * List methods give each proxy the id of the study followed by its position, so with a study
     * id of 42 the assessments get 42/0, 42/1 and so on.
     */
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_ASSESSMENTS, cardinality = 2, returnType = TYPE_ASSESSMENT)
    public Object getAssessmentsFromStudy(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<Assessment, EnoviaObject>> assessmentProxies = new ArrayList<>();
		try {
			StudySimulation simulation = getStudySimulation(sp, m);
			if (simulation != null) {
				List<Assessment> studyAssessments = simulation.getAssessments();
				if (studyAssessments != null) {
					for (Assessment a : studyAssessments) {
						String proxyId = sp.getId() + "/" + assessmentProxies.size();
						assessmentProxies.add(new ProxyObject<Assessment, EnoviaObject>(this, reqInfo, TYPE_ASSESSMENT, a, proxyId, sp));
					}
				}
			}
			return assessmentProxies;
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
    }
		
    /**
     * Lists every loaded result, whatever assessment it belongs to, in simulator id order.
     */
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_ASSESSMENTS_RESULTS, cardinality = 2, returnType = TYPE_RESULTS)
    public Object getAssessmentsResultsFromStudy(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<Results, EnoviaObject>> assessmentsResultsProxies = new ArrayList<>();
		try {
			StudySimulation simulation = getStudySimulation(sp, m);
			if (simulation != null) {
				List<Results> studyAssessmentsResults = simulation.getAssessmentsResults();
				if (studyAssessmentsResults != null){
					for (Results r : studyAssessmentsResults) {
						String proxyId = sp.getId() + "/" + assessmentsResultsProxies.size();
						assessmentsResultsProxies.add(new ProxyObject<Results, EnoviaObject>(this, reqInfo, TYPE_RESULTS, r, proxyId, sp));
					}
				}
			}
			return assessmentsResultsProxies;
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
    }

    /**
     * Lists the assessment templates in folder name order, as the TreeMap in readModelCategory
     * sorted them.
     */
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_ASSESSMENT_TEMPLATES, cardinality = 2, returnType = TYPE_ASSESSMENT_TEMPLATE)
    public Object getAssessmentTemplatesFromStudy(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<AssessmentTemplate, EnoviaObject>> assessmentTemplateProxies = new ArrayList<>();
		try {
			StudySimulation simulation = getStudySimulation(sp, m);
			if (simulation != null) {
				List<AssessmentTemplate> listAssessmentTemplates = simulation.getAssessmentTemplates();
				if (listAssessmentTemplates != null) {
					for (AssessmentTemplate a : listAssessmentTemplates) {
						String proxyId = sp.getId() + "/" + assessmentTemplateProxies.size();
						assessmentTemplateProxies.add(new ProxyObject<AssessmentTemplate, EnoviaObject>(this, reqInfo, TYPE_ASSESSMENT_TEMPLATE, a, proxyId, sp));
					}
				}
			}
			return assessmentTemplateProxies;
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
    }

    /**
     * Null when the study template has no JSON or no description; otherwise its decoded text as
     * rich text.
     */
    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_TEMPLATE_DESCRIPTION, cardinality = 0, returnType = RGNMethod.RICHTEXT)
    public Object getStudyTemplateDescription(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
    	try {
			StudySimulation simulation = getStudySimulation(sp, m);
			if (simulation == null) {
				return null;
			}
			else {
				StudyTemplate studyTemplate = simulation.getStudyTemplate();
				if (studyTemplate == null)
					return null;
				else {
					String s = studyTemplate.getDescription();
					if (s == null)
						return null;
					else
						return new TextHTML(s);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
    }

    @RGNMethod(type = TYPE_SYSTEM_BEHAVIOR_STUDY_SIMULATION, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_STUDY_TEMPLATE_BASE_CLASS_FULL_PATH, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getStudyTemplateBaseClassFullPath(final EnoviaObject sp, final Method m, final Object... params) throws ConnectorException {
		StudySimulation simulation = getStudySimulation(sp, m);
		if (simulation != null)
			return simulation.getStudyTemplateBaseClassFullPath();
		else
			return null;
    }
    
 // Target Application Format: Assessment
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_DESCRIPTION, cardinality = 0, returnType = RGNMethod.RICHTEXT)
    public Object getAssessmentDescription(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		try {
			String s = a.getObject().getDescription();
			if (s == null)
				return null;
			else
				return new TextHTML(s);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
    }
    
    /**
     * Each displayModifiers key is split at its last dot into component and name. Car.Brake.gain
     * gives component Car.Brake and name gain, and a key without a dot leaves both empty. Each
     * entry must hold a string under value.
     */
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_MODIFIERS, cardinality = 2, returnType = TYPE_PARAMETER)
    public Object getAssessmentModifiers(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<Parameter, EnoviaObject>> assessmentModifiers = new ArrayList<>();
		JsonObject jsonModifiers = a.getObject().getDisplayModifiers();
		if (jsonModifiers != null) {
			Set<String> displayModifiers = jsonModifiers.keySet(); 
			for (String modifier : displayModifiers) {
				String component = "";
				String name = "";
				int i = modifier.lastIndexOf(".");
				if(i != -1) {
					component = modifier.substring(0, i);
					name = modifier.substring(i+1, modifier.length());
				}
				String modifierValue = jsonModifiers.getJsonObject(modifier).getString("value");
				Parameter p = new Parameter(name, component, modifierValue);
				String proxyId = a.getContext().getId() + "/" + assessmentModifiers.size();
				assessmentModifiers.add(new ProxyObject<Parameter, EnoviaObject>(this, reqInfo, TYPE_PARAMETER, p, proxyId, a.getContext()));
			}
		}
		return assessmentModifiers;	
    }
    
    /**
     * Builds a fixed run of rows: start and stop time with an s suffix, tolerance in scientific
     * form with three decimals, then either the interval count or the interval length with five
     * decimals, and last the integrator label. A tolerance of 0.0001 gives 1.000e-04, and
     * lInterval 0.01 gives 0.01000 s.
     */
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_EXPERIMENT_SETUP, cardinality = 2, returnType = TYPE_PARAMETER2)
	public Object getAssessmentExperimentSetup(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
    	List<ProxyObject<Parameter, EnoviaObject>> experimentSetup = new ArrayList<>();
    	List<Parameter> generated = new ArrayList<>();
    	JsonObject jsonExpSetup = a.getObject().getExperimentSetup();
    	if (jsonExpSetup != null) {
    		generated.add(new Parameter("Start time", jsonExpSetup.get("startTime").toString() + " s"));
    		generated.add(new Parameter("Stop time", jsonExpSetup.get("stopTime").toString() + " s"));
    		generated.add(new Parameter("Tolerance", String.format("%.3e",jsonExpSetup.getJsonNumber("tolerance").doubleValue())));
    		// The test compares JSON text, so only the literal 0 selects the interval count; 0.0
    		// takes the interval length branch.
    		if (jsonExpSetup.get("lInterval").toString().equals("0")){
    			generated.add(new Parameter("Number of intervals", jsonExpSetup.get("nIntervals").toString()));
    		}
    		else {
    			generated.add(new Parameter("Interval length", String.format("%.5f",jsonExpSetup.getJsonNumber("lInterval").doubleValue()) + " s"));  
    		}
    		// An integrator absent from the map yields a null value.
    		generated.add(new Parameter("Integrator", integrators.get(jsonExpSetup.getString("integrator"))));

    		for (Parameter param : generated) {
    			String proxyId = a.getContext().getId() + "/" + experimentSetup.size();
    			experimentSetup.add(new ProxyObject<Parameter, EnoviaObject>(this, reqInfo, TYPE_PARAMETER2, param, proxyId, a.getContext()));
    		}
    	}
    	return experimentSetup;
	}
    
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_NAME, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getAssessmentName(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		return a.getObject().getAssessmentName();
    }

    /**
     * Compares the assessment with the result of its last simulator id. Equal modifier texts and
     * equal experimentSetup objects give Simulation up-to-date; anything else, or no result, gives
     * Simulation NOT up-to-date. JSON object equality compares members, not formatting.
     */
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_RESULTS, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getAssessmentResults(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		StudySimulation study = getStudySimulation(a.getContext(), m);
		if (study != null) {
			Results result = study.getAssessmentResults(a.getObject().getLastSimulatorId());	//simulatorId -> 1 assessment=1 Results
			if (result == null)
				return "Simulation NOT up-to-date";
			
			String assessModifiersJson = a.getObject().getModifiers();
			String resultsModifiersJson = result.getSimulatorModifiers();
			JsonObject assessExpJson = a.getObject().getExperimentSetup();
			JsonObject resultsExpJson = result.getResultsExperimentSetup();
			
			if (assessModifiersJson.equals(resultsModifiersJson) && assessExpJson.equals(resultsExpJson))
				return "Simulation up-to-date";
			else 
				return "Simulation NOT up-to-date";
		}
		return null;
    }
    
    // results of the last simulation of the assessment
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_LAST_RESULTS, cardinality = 0, returnType = TYPE_RESULTS)
	public Object getAssessmentLastResults(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		// The proxy id here is the simulator id itself, unlike the position-based ids of the list
		// methods.
		StudySimulation study = getStudySimulation(a.getContext(), m);
		if (study != null) {
			Results r = study.getAssessmentResults(a.getObject().getLastSimulatorId());
			if (r != null)
				return new ProxyObject<Results, EnoviaObject>(this, reqInfo, TYPE_RESULTS, r, r.getkey(), a.getContext());
		}
		return null;
	}
    
    /**
     * Keeps results whose name, with any timestamp stripped, equals the assessment key. Results
     * keyed Assessment_Brake and Assessment_Brake plus a timestamp both belong to the assessment
     * keyed Assessment_Brake.
     */
    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_ALL_RESULTS, cardinality = 2, returnType = TYPE_RESULTS)
    public Object getAssessmentAllResults(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<Results, EnoviaObject>> assessmentAllResults = new ArrayList<>();
		try {
			StudySimulation study = getStudySimulation(a.getContext(), m);
			if (study != null){
				List<Results> studyAssessmentsResults = study.getAssessmentsResults();
				if (studyAssessmentsResults != null){
					for (Results r : studyAssessmentsResults) {
						if (r.getAssessmentName().equals(a.getObject().getName()))
						{
							String proxyId = a.getContext().getId() + "/" + assessmentAllResults.size();
							assessmentAllResults.add(new ProxyObject<Results, EnoviaObject>(this, reqInfo, TYPE_RESULTS, r, proxyId, a.getContext()));
						}
					}
				}
			}
			return assessmentAllResults;
		} catch (Exception e) {
			logger.error(m.getName()  + " failed", e);
			throw new ConnectorException(e);
		}
	}

	/**
	 * Diagram of the last simulator id; null when there is no such result or no baseDiagram.svg.
	 */
	@RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_DIAGRAM, cardinality = 0, returnType = RGNMethod.IMAGE)
    public Object getAssessmentDiagram(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		StudySimulation study = getStudySimulation(a.getContext(), m);
	
		if (study != null) {
			Diagram d = study.getAssessmentDiagram(a.getObject().getLastSimulatorId());
			if (d != null)
				return d.getImage();	
		}	
		return null;
    }


    @RGNMethod(type = TYPE_ASSESSMENT, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_PLOTS, cardinality = 2, returnType = TYPE_PLOT_WINDOW)
	public Object getAssessmentPlots(final ProxyObject<Assessment, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		String simulatorId = a.getObject().getLastSimulatorId();
		return getAllPlots(a.getContext(), m, a.getObject(), simulatorId); 
	}
	
    @RGNMethod(type = TYPE_PLOT_WINDOW, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_PLOT_TITLE, cardinality = 0, returnType = RGNMethod.STRING)
    public Object GetAssessmentPlotTitle(final ProxyObject<PlotWindow, EnoviaObject> p, final Method m, final Object... params) throws ConnectorException {
		if (p.getObject().getPlotImage() != null) {	// avoid to display title if plot not generated
			return p.getObject().getTitle();	
		}
		return null;
	}
	
	@RGNMethod(type = TYPE_PLOT_WINDOW, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_PLOT_IMAGE, cardinality = 0, returnType = RGNMethod.IMAGE)
    public Object GetAssessmentPlotImage(final ProxyObject<PlotWindow, EnoviaObject> p, final Method m, final Object... params) throws ConnectorException {
		return p.getObject().getPlotImage();	
	}

	//////////////////////////////
	// Parameter methods
	/////////////////////////////

	@RGNMethod(type = TYPE_PARAMETER, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_PARAMETER_NAME, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getParameterName(final ProxyObject<Parameter, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		return a.getObject().getName();
    }

    @RGNMethod(type = TYPE_PARAMETER, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_PARAMETER_VALUE, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getParameterValue(final ProxyObject<Parameter, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
			return a.getObject().getValue();
	}

    @RGNMethod(type = TYPE_PARAMETER, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_PARAMETER_COMPONENT, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getParameterComponent(final ProxyObject<Parameter, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		return a.getObject().getComponent();
    }
    
    /**
     * Parameter2 uses the same Parameter objects and nlsKeys as Parameter but exposes only name
     * and value, matching the rows getAssessmentExperimentSetup builds.
     */
    @RGNMethod(type = TYPE_PARAMETER2, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_PARAMETER_NAME, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getParameter2Name(final ProxyObject<Parameter, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		return a.getObject().getName();
    }

    @RGNMethod(type = TYPE_PARAMETER2, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_PARAMETER_VALUE, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getParameter2Value(final ProxyObject<Parameter, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		return a.getObject().getValue();
    }  
       
    //////////////////////////////
	// Results methods
	/////////////////////////////
    @RGNMethod(type = TYPE_RESULTS, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_RESULTS_ASSESSMENT_NAME, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getAssessmentNameFromResults(final ProxyObject<Results, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		// The assessment name parsed from the result key, with any timestamp removed.
		return a.getObject().getAssessmentName();
    }
    
    /**
     * Maps the result back to its assessment and returns the alias recorded in resultInformations
     * for this simulator id. If no assessment key matches, the result key is returned; if the
     * assessment has no entry, the assessment key is returned.
     */
    @RGNMethod(type = TYPE_RESULTS, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_RESULTS_ALIAS, cardinality = 0, returnType = RGNMethod.STRING)
    public Object GetResultsAlias(final ProxyObject<Results, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
    	
		StudySimulation study = getStudySimulation(a.getContext(), m); 	
		if (study != null) {
			Assessment assessment = study.getAssessment(a.getObject().getAssessmentName());
			if (assessment!=null) {
				return assessment.getResultAlias(a.getObject().getkey());	
			}
		}
		return a.getObject().getkey();
    } 
    
    @RGNMethod(type = TYPE_RESULTS, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_RESULTS_VALUE, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getResultsValue(final ProxyObject<Results, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		// results are always reported as up to date
			return "Simulation up-to-date";	
	}
    
    @RGNMethod(type = TYPE_RESULTS, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_RESULTS_DIAGRAM, cardinality = 0, returnType = RGNMethod.IMAGE)
    public Object getResultsDiagram(final ProxyObject<Results, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		
		// Reads the cached field directly. Results proxies exist only after getStudySimulation has
		// filled it, and every result has a Diagram entry, possibly with a null image, because
		// readResultCategory stores one per zip.
		Diagram d = studySimulation.getAssessmentDiagram(a.getObject().getkey());
		return d.getImage();		
    }
    
    @RGNMethod(type = TYPE_RESULTS, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_RESULTS_PLOTS, cardinality = 2, returnType = TYPE_PLOT_WINDOW)
	public Object getResultsPlots(final ProxyObject<Results, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		// Renders the plots of the owning assessment with this result's own CSV rows, so any
		// result can be plotted, not only the last one. With no owning assessment the list is
		// empty.
		StudySimulation study = getStudySimulation(a.getContext(), m);	
		if (study != null) {
			Assessment assessment = study.getAssessment(a.getObject().getAssessmentName());	// apply on results from 1 assessment in this case (not from get all results of study features)		
			if (assessment != null)
				return getAllPlots(a.getContext(), m, assessment, a.getObject().getkey());
		}
		return new ArrayList<>();
	}
    
    //////////////////////////////
	// AssessmentTemplate methods
	/////////////////////////////
    
    @RGNMethod(type = TYPE_ASSESSMENT_TEMPLATE, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_TEMPLATE_NAME, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getAssessmentTemplateName(final ProxyObject<AssessmentTemplate, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		// Null for a name-only template, because AbstractAssessment.getName needs JSON.
		return a.getObject().getName();
    }
    
    @RGNMethod(type = TYPE_ASSESSMENT_TEMPLATE, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_TEMPLATE_BASE_CLASS_FULL_PATH, cardinality = 0, returnType = RGNMethod.STRING)
    public Object getAssessmentTemplateBaseClassFullPath(final ProxyObject<AssessmentTemplate, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
    	// For a name-only template this is its class.model name.
    	return a.getObject().getBaseClassFullPath();
    }
    
    @RGNMethod(type = TYPE_ASSESSMENT_TEMPLATE, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_TEMPLATE_DESCRIPTION, cardinality = 0, returnType = RGNMethod.RICHTEXT)
    public Object getAssessmentTemplateDescription(final ProxyObject<AssessmentTemplate, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		try {
			String s = a.getObject().getDescription();
			if (s == null)
				return null;
			else
				return new TextHTML(s);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
    }
    
    
    /**
     * Same component and name split as getAssessmentModifiers, applied to the template's modifiers
     * object.
     */
    @RGNMethod(type = TYPE_ASSESSMENT_TEMPLATE, category = NS_CATEGORY_STUDY, nlsKey = NS_GET_ASSESSMENT_TEMPLATE_MODIFIERS, cardinality = 2, returnType = TYPE_PARAMETER)
    public Object getAssessmentTemplateModifiers(final ProxyObject<AssessmentTemplate, EnoviaObject> a, final Method m, final Object... params) throws ConnectorException {
		List<ProxyObject<Parameter, EnoviaObject>> modifiers= new ArrayList<>();
		JsonObject jsonModifiers = a.getObject().getModifiers();
		if (jsonModifiers != null) {
			Set<String> displayModifiers = jsonModifiers.keySet(); 
			for (String modifier : displayModifiers) {
				String component = "";
				String name = "";
				int i = modifier.lastIndexOf(".");
				if(i != -1) {
					component = modifier.substring(0, i);
					name = modifier.substring(i+1, modifier.length());
				}
				String modifierValue = jsonModifiers.getJsonObject(modifier).getString("value");
				Parameter p = new Parameter(name, component, modifierValue);
				String proxyId = a.getContext().getId() + "/" + modifiers.size();
				modifiers.add(new ProxyObject<Parameter, EnoviaObject>(this, reqInfo, TYPE_PARAMETER, p, proxyId, a.getContext()));
			}
		}
		return modifiers;	
    }
}
