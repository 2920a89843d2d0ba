import java.util.ArrayList;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.XML;

public class Validation extends PApplet {
  // Colors
  int RED    = color(255,125,125);
  int GREEN  = color(125,255,125);
  int BLUE   = color(125,125,255);
  int PURPLE = color(255,125,255);
  
  // User options ~currently unchangeable
  // Modes
  final String PALEO = "paleo";
  final String MARKUP = "markup";
  final String INDEX = "index";
  final String MARKERS = "markers"; 
  String MODE;
  
  // Edition possibilities
  final String SCHOLIA = "scholia";
  final String MAINTEXT = "maintext"; 
  String TARGET; 
  
  final String E3 = "E3";
  final String VB = "vb"; 
  String MANUSCRIPT;
  
  // The HTML Wrapper of the report. Uses bootstrap
  String HTML_HEAD = "<html><head><link rel='stylesheet' href='http://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css'><style>body{background-image: url(https://static.example/hmt/urn/css/bg.jpg); background-size:cover; background-attachment: fixed;}div{border-radius: 1em; margin-top: 2em; padding: 1em;}</style></head><body class='container'><div class='col-xs-12' style='background-color:white;'>";
  String HTML_TAIL = "</div></body></html>";
  
  // Folder (URL or path) that the authority lists hmtnames.cex and hmtplaces.cex are read from;
  // the system property authlists points it elsewhere
  String AUTHLISTS = System.getProperty("authlists", "https://raw.githubusercontent.com/homermultitext/hmt-authlists/master/data");
  
  // Essential variables
  GUI gui = new GUI();
  Screen screen = new Screen();
  PlaceDB places;
  PeopleDB persons;
  ScholiaDB schol; 
  
  public void setup() {
    background(255);
    screen.showModeButtons();
    
    persons = new PeopleDB();
    places = new PlaceDB();
  }
  
  public void draw() {
    background(255);
    // Update and Render the overlay gui
    gui.update();
    gui.render();
  }
  
  public void keyPressed() {
    screen.parseHotkey(key);
  }
  public void mousePressed() {
    gui.mouseClick();
  }
  
  // PVector() with considerably smaller letters.
  public PVector v(float x, float y) {
    return new PVector(x,y);
  }
  // reads the file of the given url
  public String[] readFile(String url) {
    return loadStrings(dataPath("../"+url)); 
  }
  // reads file and parses it into a processing xml object
  public XML readXML(String url) {
    return loadXML(dataPath("../"+url));
  }
  // Accepts an HMT-URN and renders a URL to the IIP Images
  public String getImageFromUrn(URN urn, int size) {
    if(urn != null && urn.valid) {
      String baseUrl = "http://www.homermultitext.org/iipsrv?OBJ=IIP,1.0&FIF=/project/homer/pyramidal/deepzoom/";
      baseUrl += "hmt/COLLECTION/OBJECT.tif&RGN=REGION&WID="+size+"&CVT=JPEG";
      String collection = urn.getCollectionForUrl();
    
      String object = urn.getObjectWithoutModifier();
      // TODO: test if replace all works ok here
      object = object.replaceAll("e3", "E3");
      // An empty region leaves "RGN=" blank in the URL instead of inserting the text "null".
      String region = urn.modifier != null ? urn.modifier : "";
      // The template placeholders are replaced in this order; a collection value containing
      // "OBJECT" or "REGION" would itself be rewritten by the later replacements.
      baseUrl = baseUrl.replaceAll("COLLECTION", collection);
      baseUrl = baseUrl.replaceAll("OBJECT", object);
      baseUrl = baseUrl.replaceAll("REGION", region);
      return "<img class='img-responsive' src='"+baseUrl+"'>";    
    } 
    return ""; 
  }
  // Shortcut to create a TABLE ELEMENT with the string parameter
  public String td(String s) {
    return "<td>"+s+"</td>";
  }
  // Shortcut to create a SUPER ELEMENT with the string parameter
  public String sup(String s) {
    return "<sup>"+s+"</sup>";
  }
  // Shortcut to create a TABLE ROW ELEMENT with the string parameter
  public String tr(String s) {
    return "<tr>"+s+"</tr>";
  }

  class ScholiaEntry {
    URN imgUrn;
    URN nameUrn;
    
    ScholiaEntry(String nameUrn, String imgUrn) {
      this.imgUrn = new URN(imgUrn);
      this.nameUrn = new URN(nameUrn);
    } 
  }
  
  // TODO: Perhaps will be needed to bring these lines here, check later
  class ScholiaDB {
    String[] lines;
    ArrayList<ScholiaEntry> scholia = new ArrayList<ScholiaEntry>(); 
    
    ScholiaDB() {
      load();
    }
    
    public void load() {
      String fileName = "dse/";
      fileName += MANUSCRIPT.equals("vb") ? "msB" : "e3"; 
      fileName += "_scholia.cex"; 
      lines = readFile(fileName);
      parseLines();
    }
    
    public void parseLines() {
      // The loop starts at 1 to skip the CEX header line.
      for(int i = 1; i < lines.length; i++) {
        parseLine(lines[i]);
      }
    } 
    
    public void parseLine(String l) {
      String[] parts = l.split("#");
      // Each line must have at least two "#"-separated parts: scholion name URN, then image URN.
      scholia.add(new ScholiaEntry(parts[0],parts[1]));
    }
    
    public String getImageForScholion(String scholionUrn) {
      URN scholion = new URN(scholionUrn);
      // The warning is the default result, kept when no indexed scholion matches.
      String result = warning("Unindexed scholion ("+scholionUrn+")"); 
      for(ScholiaEntry e : scholia) {
        // Validity is tested inside the loop, so with an empty list a malformed URN is reported as
        // unindexed.
        if(scholion.valid) {
          // Matching uses only the object part, so the collection of the two URNs is ignored.
          if(e.nameUrn.valid && e.nameUrn.object.equals(scholion.object)) {
            result = getImageFromUrn(e.imgUrn,300);
            break;
          }
        } else {
          result = warning("Malformed scholion URN ("+scholionUrn+")");
          break;
        }
      }
      return result;
    }
  }
  
  // Used to create a Place DB that will be queried
  class PlaceDB {
    ArrayList<Place> places = new ArrayList<Place>();
    
    PlaceDB() {
      load();
    }
    
    public void load() {
      String[] lines = loadStrings(AUTHLISTS+"/hmtplaces.cex");
      for(String line : lines) {
        // Note that we use # instead of , to deal with lines that have , in their labels
        // TODO: It would be better if we didn't need to deal with these individually
        // and all files were in the same format. Also tables should always start at 0
        String[] parts = line.split("#");
          // Lines with fewer than five parts, such as blank lines, are skipped; the sixth part, a
          // redirect, is optional.
          if(parts.length >= 5) {
          Place p = new Place();
          p.urn = parts[0];
          p.label = parts[1];
          p.description = parts[2];
          p.pleiades = parts[3];
          p.status = parts[4];
          if(parts.length > 5)p.redirect = parts[5];
          places.add(p);
        }
      }
    }
    // TODO: This really needs some finessing, since many come out as not matching
    public Place find(String urn) {
      // cheap fix so that e3 == E3
      urn = urn.toLowerCase();
      for(Place p : places) {
        if(p.urn.equals(urn)) return p;
      }
      return null;
    }
  }
  
  // Used to create a People DB that will be queried
  class PeopleDB {
    ArrayList<Person> persons = new ArrayList<Person>();
    
    PeopleDB() {
      load();
    }
    
    // TODO: It might be useful to do some caching for this
    public void load() {
      String[] lines = loadStrings(AUTHLISTS+"/hmtnames.cex");
      for(String line : lines) {
        String[] parts = line.split("#");
        if(parts.length >= 6) {
          Person p = new Person();
          // Person URNs are lowercased on load, so the lowercased lookup in find can match them.
          p.urn = parts[0].toLowerCase();
          p.mf = parts[1];
          p.character = parts[2];
          p.label = parts[3];
          p.description = parts[4];
          p.status = parts[5];
          if(parts.length > 6)p.redirect = parts[6];
          persons.add(p);
        }
      }
    }
    
    public Person find(String urn) {
      urn = urn.toLowerCase();
      for(Person p : persons) {
        if(p.urn.equals(urn)) return p; 
      }
      return null;
    }
  }
  
  // A class to store people objects from the authlist.
  class Person {
    // A person should always have an URN, a marker if mail or female, a character from the text
    // a preferred name and a description. Some are also redirects and so are not indexable.
    // TODO: These 3 names would be good to turn into an object. 
    String urn;
    String mf;
    String character;
    String label;
    String description;
    String status;
    String redirect;
    
    public boolean isAllowed() {
      // Only "accepted" or "proposed" entries are allowed; a null status throws.
      if (!status.equals("accepted") && !status.equals("proposed")) {
        return false;
      } 
      return true;
    }
    
    public String render(String reading) {
      return tr(td(reading)+td(urn)+td(label)+td(description)); 
    }
  }
  // A class to store place objects from the authlist.
  class Place {
    String urn;
    String label;
    String description;
    String pleiades;
    String status;
    String redirect;
    
    public boolean isAllowed() {
      if (!status.equals("accepted") && !status.equals("proposed")) {
        return false;
      } 
      return true;
    }
    
    // Yes.. it is hard coded in the html tags
    // TODO: Turn the link building into a function maybe?
    public String render(String reading) {
      String labelName = label; 
      // Only pleiades values containing "stoa" are turned into a link; others show the plain
      // label.
      if(pleiades.indexOf("stoa") > -1) {
        labelName = "<a target='_blank' href='http://"+pleiades+"'>"+labelName+"</a>";
      }
      return tr(td(reading)+td(urn)+td(labelName)+td(description)); 
    }
  }
  // A special button that also has a String inscribed
  // TODO: extend screen to .. not always be on top
  class TextButton extends Button {
    String text;
    int textSize = 20;
    float margin = 8;
    
    TextButton(PVector pos, int bgColor, String text) {
      super(pos, new PVector(), bgColor);
      this.text = text;
      textSize(textSize);
      // textSize must be set before calcDim, since textWidth measures at the current text size.
      dim = calcDim();
    }
    
    public PVector calcDim() {
      PVector vec = new PVector();
      vec.y = textSize+2*margin;
      // Width is text width plus margin on both sides plus the 2-pixel offset used when drawing
      // the shadow text.
      vec.x = textWidth(text) + 2*margin + 2;
      return vec;
    }
    
    public void render() {
      super.render();
      textSize(textSize);
      fill(0,200);
      // Without outline mode a dark shadow copy is drawn 2 pixels right and down, then the white
      // text above it.
      if(!outlineMode) text(text, pos.x+margin+2, pos.y+textSize+margin);
      fill(255);
      if(outlineMode) fill(mainColor); 
      text(text,pos.x-2+margin+2, pos.y-2+textSize+margin);
    }
  }
  // Derived from GUIObject Button deines a button on the screen.
  class Button extends GUIObject {
    
    // Colors of button and outlines
    int mainColor;
    int darkColor;
    int lightColor;
    boolean outlineMode = true; 
    
    Button(PVector pos, PVector dim, int bgColor) {
      super();
      this.pos = pos.copy();
      this.dim = dim.copy(); 
      mainColor = bgColor;
      // The border is the base colour moved 10% toward black, the hover fill 30% toward white.
      darkColor = lerpColor(bgColor, color(0), 0.1f);
      lightColor = lerpColor(bgColor, color(255), 0.3f);
    } 
    
    public void setMouseListener(MouseListener ml) {
      this.mouseListener = ml; 
    }
    
    public void render() {
      noStroke();
      fill(0,100);
      if(!outlineMode)
        rect(pos.x+4, pos.y+4, dim.x, dim.y);
      strokeWeight(2);
      stroke(darkColor);
      fill(underMouse ? lightColor : mainColor);
      if(outlineMode)
        fill(underMouse ? lightColor : 255, underMouse ? 40 : 255);
      rect(pos.x, pos.y, dim.x, dim.y);
    } 
    
    public void update() {
    }
  }
  
  // Main class for creating a "GUI"
  class GUI implements IUpdate, IRender {
    ArrayList<GUIObject> objects = new ArrayList<GUIObject>();
    // Temporary list for removal and addition of objects to the main list
    ArrayList<GUIObject> toRemove = new ArrayList<GUIObject>();
    ArrayList<GUIObject> toAdd = new ArrayList<GUIObject>();
    
    public void render() {
      for(GUIObject o : objects) {
        o.render();
      }
    }
    
    public void update() {
      for(GUIObject o : objects) {
        o.update();
      }
      // Removals and additions are applied after the update pass, because changing objects while
      // it is being iterated would throw ConcurrentModificationException; buttons created by click
      // handlers only appear on the next frame.
      if(toRemove.size() > 0) {
        for(GUIObject o : toRemove) {
          objects.remove(o);
        }
        toRemove.clear();
      }
      if(toAdd.size() > 0) {
        for(GUIObject o : toAdd) {
          objects.add(o);
        }
        toAdd.clear(); 
      }
      for(GUIObject o : objects) {
        // Hover state is set here; clicks read underMouse from this pass, not the current mouse
        // position.
        if(o.contains(mouseX,mouseY)) {
          o.mouseIsOver();
        } else {
          o.mouseIsOut();
        }
      }
    } 
    
    // Will dig through all our objects and find mouseover ones to fire their mouseListener
    public void mouseClick() {
      for(GUIObject o : objects) {
        // A click handler that calls die only queues the removal, so the loop can go on safely.
        if(o.underMouse) {
          o.mouseListener.clicked();
        } 
      }
    }
    public void addObj(GUIObject o) {
     toAdd.add(o); 
    }
    public void removeObj(GUIObject o) {
     toRemove.add(o);
    }
  }
  
  // The interface for every object that will be added to the "GUI"
  abstract class GUIObject implements IUpdate, IRender {
    PVector pos;
    PVector dim;
    boolean underMouse = false;
    MouseListener mouseListener; 
    
    GUIObject() {
      // Every GUIObject registers itself on construction; it is drawn only after the next update
      // moves it into the main list.
      gui.addObj(this);
      pos = new PVector();
      dim = new PVector();
      // A no-op listener by default, so clicks and hotkeys never hit a null listener.
      mouseListener = new MouseListener() {
        public void clicked() {
        }
      };
    }
    
    public void die() {
      gui.removeObj(this);
    }
    
    public boolean contains(float x, float y) {
      // Bounds are exclusive, so a point exactly on an edge is outside.
      if(x > pos.x && x < pos.x + dim.x) {
        if(y > pos.y && y < pos.y + dim.y) {
          return true; 
        } 
      }
      return false;
    }
    public void mouseIsOver() {
      if(!underMouse) {
        mouseOver();
      } 
      underMouse = true;
    }
    public void mouseOver() {
      
    }
    public void mouseIsOut() {
      if(underMouse) {
        mouseOut();
      } 
      underMouse = false;
    }
    public void mouseOut() {
    }
    
    public abstract void update();
    public abstract void render();
  }
  abstract class MouseListener {
    public abstract void clicked();
  }
  
  // Class used for the index indexing option of validation task
  class Index {
    String target; 
    String manuscript; 
    String lines[];
    
    Index(String man, String tar) {
      target = tar;
      manuscript = man;
    }
    
    // Loads it based on target and manuscript selected
    public void load() {
      String fileName = "dse/";
      // maybe specify that we need indexing scholia here?
      fileName += manuscript.equals("vb") ? "msB" : "e3";
      fileName += target.equals(SCHOLIA)  ? "_scholia" : "_dse";
      fileName += ".cex";
      lines = readFile(fileName);
    }
    
    // Goes through each line (skipping header) and checks for
    // valid urns, rendering the errors into the report
    public void validate() {
      // TODO: use stringbuffer for faster performance
      StringBuilder reportLines = new StringBuilder(); 
      String modeString = MODE.substring(0,1).toUpperCase() + MODE.substring(1);
      String manuscriptString = MANUSCRIPT.equals("vb") ? "<em>Venetus B</em>" : "<em>Upsilon 1.1</em>";
      reportLines.append("<h1>"+modeString+" for "+TARGET+" of " + manuscriptString + "</h1>"); 
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Locus</th><th>Image</th><th>Page</th></tr>");
      for(int i = 1; i < lines.length; i++) {
        String reportLine = "<tr>";
        String line = lines[i];
        // Blank lines are skipped; every other line must split into exactly three parts.
        if(line.trim().length() < 1) continue; 
        
        String[] cexParts = line.split("#");
        if(cexParts.length != 3) {
          println("not enough parts", cexParts.length);
          continue;
        }
        
        URN locusUrn = new URN(cexParts[0]);
        if(!locusUrn.valid) {
          println(i, locusUrn.error); 
        }
        URN imgUrn = new URN(cexParts[1]); 
        if(!imgUrn.valid) {
          println(i, imgUrn.error); 
        }
        URN pageUrn = new URN(cexParts[2]); 
        if(!pageUrn.valid) {
          println(i, pageUrn.error); 
        }
        if(locusUrn.valid) {
          reportLine += td(locusUrn.object);
        } else {
          reportLine += td(locusUrn.error);
        }
        if(imgUrn.valid) {
          // if a scholion change the base value
          reportLine += td(getImageFromUrn(imgUrn, target.equals(SCHOLIA) ? 500 : 1000));
        } else {
          reportLine += td(imgUrn.error);
        }
        if(pageUrn.valid) {
          reportLine += td(pageUrn.urn);
        } else {
          reportLine += td(pageUrn.error);
        }
        reportLine += "</tr>";
        reportLines.append(reportLine); 
      }
      reportLines.append("</table>");
      
      Report r = new Report(reportLines.toString());
      // Uses the global MANUSCRIPT and TARGET, not this object's fields; both hold the same values
      // when built through Screen.validate.
      r.save("dse"+MANUSCRIPT+(TARGET.equals("scholia") ? "_scholia" : "")+".html");
      r.open();
      // The program exits after one report, so each run validates one choice.
      exit();
    }
  }
  
  // Class used for the button screens, to choose options
  class Screen {
    TextButton paleoButton, xmlButton, indexButton, markersButton;
    TextButton scholiaButton, mainButton;
    TextButton e3Button, vbButton;
    
    // TODO: This is kinda hard-codey.. improve?
    // 0, 1, 2 tells us which button set is showing
    int stage = 0;
    
    // hotkeys to press buttons instead of having to click
    public void parseHotkey(char c) {
      if(stage == 0) {
        if(c == 'p') {
          paleoButton.mouseListener.clicked();
        }
        if(c == 'x') {
          xmlButton.mouseListener.clicked();
        }
        if(c == 'i') {
          indexButton.mouseListener.clicked();
        }
        if(c == 'm') {
          markersButton.mouseListener.clicked();
        }
      } else if(stage == 1) {
        if(c == 's') {
          scholiaButton.mouseListener.clicked();
        }
        // stage 1 has a m option or i just to make it 
        // fit better for the user
        if(c == 'm' || c == 'i') {
          mainButton.mouseListener.clicked();
        }
      } else if(stage == 2) {
        if(c == 'e' || c == 'u') {
          e3Button.mouseListener.clicked();
        }
        if(c == 'v' || c == 'b') {
          vbButton.mouseListener.clicked();
        }
      }
    } 
    
    public void showModeButtons() {
      stage = 0;
      paleoButton = new TextButton(v(10,40), RED, "Paleography (p)");
      paleoButton.setMouseListener(new MouseListener() {
        public void clicked() {
          MODE = PALEO;
          removeModeButtons();
        }
      });
      xmlButton = new TextButton(v(220,40), BLUE, "XML Markup (x)"); 
      xmlButton.setMouseListener(new MouseListener() {
        public void clicked() {
          MODE = MARKUP;
          removeModeButtons();
        }
      });
      indexButton = new TextButton(v(440,40), GREEN, "Indexing (i)"); 
      indexButton.setMouseListener(new MouseListener() {
        public void clicked() {
          MODE = INDEX;
          removeModeButtons();
        }
      });
      markersButton = new TextButton(v(600,40), PURPLE, "Markers (m)"); 
      markersButton.setMouseListener(new MouseListener() {
        public void clicked() {
          MODE = MARKERS;
          removeModeButtons();
        }
      });
    }
    
    public void removeModeButtons() {
      paleoButton.die();
      xmlButton.die();
      indexButton.die();
      markersButton.die();
      showTargetButtons();
    }
    
    public void showTargetButtons() {
      stage = 1;
      // markers work on scholia ONLY so skip intermediate step
      if(MODE.equals(MARKERS)) {
        removeTargetButtons();
        return;
      }
      scholiaButton = new TextButton(v(250,40), RED, "Scholia (s)");
      scholiaButton.setMouseListener(new MouseListener() {
        public void clicked() {
          TARGET = SCHOLIA;
          removeTargetButtons();
        }
      });
      mainButton = new TextButton(v(500,40), BLUE, "Maintext (m/i)");
      mainButton.setMouseListener(new MouseListener() {
        public void clicked() {
          TARGET = MAINTEXT;
          removeTargetButtons();
        }
      });
    }
    
    public void removeTargetButtons() {
      // markers sequence works on scholia ONLY!
      if(scholiaButton != null) scholiaButton.die();
      if(mainButton    != null) mainButton.die();
      showManuscriptButtons();
    }
    
    public void showManuscriptButtons() {
      stage = 2;
      e3Button = new TextButton(v(150,40), RED, "Upsilon 1.1 (u/e)"); 
      e3Button.setMouseListener(new MouseListener() {
        public void clicked() {
          MANUSCRIPT = E3;
          removeManuscriptButtons();
        }
      });
      vbButton = new TextButton(v(400,40), BLUE, "Venetus B (v/b)");
      vbButton.setMouseListener(new MouseListener() {
        public void clicked() {
          MANUSCRIPT = VB;
          removeManuscriptButtons();
        }
      });
    } 
    public void removeManuscriptButtons() {
      e3Button.die();
      vbButton.die();
      validate();
    }
    
    // now go and actually do the validation depending on the selected
    // options.
    public void validate() {
      if(MODE.equals(PALEO)) {
        Paleo p = new Paleo(MANUSCRIPT, TARGET);
        p.load();
        p.validate();
      } else if(MODE.equals(INDEX)) {
        Index i = new Index(MANUSCRIPT, TARGET);
        i.load(); 
        i.validate();
      } else if(MODE.equals(MARKUP)) {
        Markup m = new Markup(MANUSCRIPT, TARGET);
        m.load();
        m.validate(); 
      } else if(MODE.equals(MARKERS)) {
        Markers m = new Markers(MANUSCRIPT, TARGET);
        m.load();
        m.validate();
      } 
    } 
  }
  
  // Class used for the scholion marker sequence
  class Markers {
    String target;
    String manuscript;
    String[] lines; 
    
    Markers(String manuscript, String target) {
      this.target = target;
      this.manuscript = manuscript;
    }
    
    public void load() {
      String fileName = "scholion-markers/";
      fileName += manuscript.equals("vb") ? "msB" : "e3";
      fileName += ".cex";
      lines = readFile(fileName);
    }
    
    // Goes through every line, renders it as HTML and saves it
    public void validate() {
      // The scholia DB is built here because it needs MANUSCRIPT, known only after the last
      // selection; MarkerReading reads it while constructing.
      schol = new ScholiaDB();
      StringBuffer reportLines = new StringBuffer();
      String modeString = MODE.substring(0,1).toUpperCase() + MODE.substring(1);
      String manuscriptString = MANUSCRIPT.equals("vb") ? "<em>Venetus B</em>" : "<em>Upsilon 1.1</em>";
      reportLines.append("<h1>"+modeString+" for " + manuscriptString + "</h1>"); 
      
      reportLines.append("<p>This document contains indexing of the scholia markers.</p>");
      reportLines.append("<h3>Scholion Markers</h3>");
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Marker Reading</th><th>Marker Image</th><th>Marker Text</th><th>Scholion Image</th></tr>");
      
      // Header skipped; each line needs at least four "#"-separated parts, otherwise MarkerReading
      // throws.
      for(int i = 1; i < lines.length; i++) {
        MarkerReading m = new MarkerReading(lines[i]);
        reportLines.append(m.getHTML());
      }
      
      Report r = new Report(reportLines.toString());
      r.save("scholion-markers"+MANUSCRIPT+".html");
      r.open();
      exit();
    }
  }
  
  class MarkerReading {
    String marker;
    URN markerImage;
    URN scholionId;
    // TODO: check what is linked text supposed to be? just references? or also modifier? decide later
    URN linkedText;
    String imgText;
    
    MarkerReading(String line) {
      String[] parts = line.split("#");
      // The num tags are stripped so only the marker text remains.
      marker = parts[0].replaceAll("<num>","");
      marker = marker.replaceAll("</num>","");
      markerImage = new URN(parts[1]);
      scholionId = new URN(parts[2]);
      imgText = schol.getImageForScholion(parts[2]);
      linkedText = new URN(parts[3]);
    }
    public String getHTML() {
      StringBuilder b = new StringBuilder();
      b.append(td(marker));
      b.append(td(getImageFromUrn(markerImage,100)));
      // Shows the modifier with the reference sup-scripted; a linked URN without "@" shows "null".
      b.append(td(linkedText.modifier+sup(linkedText.getObjectWithoutModifier())));
      b.append(td(imgText));
      return tr(b.toString());
    }
  }
  
  // Class used for the markup checking sequence
  class Markup {
    String target;
    String manuscript;
    XML xml;
    ArrayList<RSReading> rsReadings = new ArrayList<RSReading>(); 
    ArrayList<PersNameReading> persReadings = new ArrayList<PersNameReading>(); 
    ArrayList<PlaceNameReading> placeReadings = new ArrayList<PlaceNameReading>(); 
    ArrayList<XMLError> xmlErrors = new ArrayList<XMLError>();
    
    Markup(String manuscript, String target) {
      this.target = target;
      this.manuscript = manuscript;
      // Tag levels are shared fields of the applet, so each new Markup appends the same tags to
      // them again.
      loadLevels();
    }
    
    public void load() {
      String fileName = "editions/";
      fileName += target.equals("scholia") ? "scholia/" : "iliad/";
      fileName += manuscript.equals("vb") ? "vb" : "e3";
      fileName += target.equals("scholia") ? "_scholia" : "_iliad";
      fileName += ".xml";
      xml = readXML(fileName); 
    }
    
    public void validate() {
      xmlAnalysis(xml, "");
      // use stringbuilder for performance 
      StringBuilder reportLines = new StringBuilder(); 
      String modeString = MODE.substring(0,1).toUpperCase() + MODE.substring(1);
      String manuscriptString = MANUSCRIPT.equals("vb") ? "<em>Venetus B</em>" : "<em>Upsilon 1.1</em>";
      reportLines.append("<h1>"+modeString+" for "+ TARGET + " of " + manuscriptString + "</h1>"); 
      
      reportLines.append("<p>This document contains the report about the markup. This information is structured into the following categories.</p>");
      reportLines.append("<ul><li>Personal Names.</li><li>Place Names.</li><li>RS type ethnic.</li></ul>");
      reportLines.append("<h3>Personal Names</h3>");
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Reading</th><th>URN</th><th>Resolved</th><th>Description</th></tr>");
      for(PersNameReading r : persReadings) {
        reportLines.append(r.render());
      }  
      reportLines.append("</table>");
      
      reportLines.append("<h3>Place Names</h3>");
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Reading</th><th>URN</th><th>Resolved</th><th>Description</th></tr>");
      for(PlaceNameReading r : placeReadings) {
        reportLines.append(r.render());
      }  
      reportLines.append("</table>");
      
      reportLines.append("<h3>RS Ethnic</h3>");
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Reading</th><th>URN</th><th>Resolved</th><th>Description</th></tr>");
      for(RSReading r : rsReadings) {
        reportLines.append(r.render());
      }  
      reportLines.append("</table>");
      
      if(xmlErrors.size() > 0) {
        reportLines.append("<h3 class='text-danger bg-danger'>XML Errors</h3>");
        reportLines.append("<table class='table table-striped'><tr>");
        reportLines.append("<th>XMLTag</th><th>Warning</th></tr>");
        for(XMLError e : xmlErrors) {
          reportLines.append(e.render());
        }
        reportLines.append("</table>");
      }
      reportLines.append("<h4>More Info</h4>");
      reportLines.append("<p>For more guidance on allowed XML tags (TEI), please see this <a href='https://github.com/homermultitext/hmt-textmodel/wiki/TEI-elements'>link</a></p>");
      Report r = new Report(reportLines.toString());
      r.save("markup"+MANUSCRIPT+(TARGET.equals("scholia") ? "_scholia" : "")+".html");
      r.open();
      exit();
    }
    
      // recreates the XML XPATH equivalent in processing
    public void xmlAnalysis(XML xmlNode, String path) {
      // Children are visited before this node is classified, so readings and errors are collected
      // in post-order, deepest nodes first.
      XML[] children = xmlNode.getChildren();
      
      for (XML child : children) {
        // The path passed down already includes this node's name, so an error path ends with the
        // parent chain followed by the child tag.
        xmlAnalysis(child, path + "/" + xmlNode.getName());
      }
      
      // this is a very hard coded way to do this
      switch(xmlNode.getName()) {
        case "persName":
          persReadings.add(new PersNameReading(xmlNode));
          break;
        case "placeName":
          placeReadings.add(new PlaceNameReading(xmlNode));
          break;
        case "rs":
          // an "rs" without a type attribute is not an ethnic reading
          if(xmlNode.getString("type", "").equals("ethnic")) {
            rsReadings.add(new RSReading(xmlNode));
          }
          break;
        // Processing reads all these values as #text.. it seems
        // will have to implement my own xpath crawler.. or figure out a way to 
        // expose the xpath through the xml
        case "#text":
        default:
          // persName, placeName and rs are collected as readings above and never go through the
          // hierarchy check.
          checkHierarchy(xmlNode, path);
          break; 
      }
    }
    
    public void checkHierarchy(XML node, String path) {
      // Check first if this is a valid tag
      String tagName = node.getName().toLowerCase();
      // Illegal tags are reported once and their nesting is not checked, so a node yields at most
      // one XMLError.
      if(!isAllowed(tagName)) {
        xmlErrors.add(new XMLError(path + "/" + tagName,  "Illegal tag: <code>"+tagName+ "</code>")); 
        return;
      } 
      if(!checkTagLevel(node)) {
        xmlErrors.add(new XMLError(path + "/" + tagName,  "Incorrect Hierarchy (invalid nesting) : <code>"+tagName+ "</code>")); 
        return;
      }
    } 
  }

  // Assumes the tag is valid.. and checks if child + parent combination is correct.
  // returns false if that is not the case
  public boolean checkTagLevel(XML node) {
      String tag = node.getName().toLowerCase();
      int tagLevel = getTagLevel(tag);
      
      // if tag is higher than f level anything can go inside
      if(tagLevel >= 10) return true;
      
      // Uses the parent node's level; the root passes through here only if its own tag is level F,
      // since level-F tags return before the parent is read.
      String parentTag = node.getParent().getName().toLowerCase();
      int parentLevel = getTagLevel(parentTag);
      // if the parent is of a higher category it can go inside.
      if(parentLevel > tagLevel) {
        return true;
      }
      return false;
  }
  // returns the level of the TAG
  // tags of higher level are legal when included in tags of lower level.
  // We can see the levels clearly from the definitions in the loadLevels() function. 
  public int getTagLevel(String tag) {
    // Some level f tags can have other tags inside them.
      if(levelF.indexOf(tag) > -1) {
        return 10;
      } else if(levelE.indexOf(tag) > -1) {
       return 9; 
      } else if(levelD.indexOf(tag) > -1) {
       return 8; 
      } else if(levelC.indexOf(tag) > -1) {
       return 7; 
      } else if(levelB.indexOf(tag) > -1) {
       return 6; 
      } else if(levelA.indexOf(tag) > -1) {
       return 5; 
      } else {
       // Unknown tags get 11, above every defined level, so checkTagLevel accepts them anywhere;
       // isAllowed is what rejects them.
       return 11;
      }
  }
  // used to check tags against already defined tag subdivisions
  ArrayList<String> levelA = new ArrayList<String>();
  ArrayList<String> levelB = new ArrayList<String>();
  ArrayList<String> levelC = new ArrayList<String>();
  ArrayList<String> levelD = new ArrayList<String>();
  ArrayList<String> levelE = new ArrayList<String>();
  ArrayList<String> levelF = new ArrayList<String>();
  
  public boolean isAllowed(String tag) {
    // Some level f tags can have other tags inside them.
      if(levelF.indexOf(tag) > -1) {
        return true;
      } else if(levelE.indexOf(tag) > -1) {
       return true; 
      } else if(levelD.indexOf(tag) > -1) {
       return true; 
      } else if(levelC.indexOf(tag) > -1) {
       return true; 
      } else if(levelB.indexOf(tag) > -1) {
       return true; 
      } else if(levelA.indexOf(tag) > -1) {
       return false; 
      } else {
       return false;
      }
  }
  
  // Takes a level and one or more tags and adds them to the defined array
  public void addToLevel(String level, String... tags) {
    for(String tag : tags) {
      // tag names are looked up lowercased
      tag = tag.toLowerCase();
      switch(level) {
        case "A":
          // tags which are not allowed to use, may be left over from old encoding
          // or may create issues later.
          levelA.add(tag);
          break ;
        case "B":
          // allowed, don't usually have children allowed
          levelB.add(tag); 
          break;
        case "C":
          // allowed, tags which may have some children among the specific set
          levelC.add(tag);
          break;
        case "D":
          // special annotation tags
          // that may include children from among the C group and/or the
          // root name-part tags 
          levelD.add(tag);
          break;
        case "E":
          levelE.add(tag);
          break;
        case "F": 
          // special tags which may include any other tag.
          // top level
          levelF.add(tag);
          break;
      }
    }
  }
  
  // returns the string wrapped in a red warning or danger box
  public String warning(String s) {
    return "<span class='text-danger bg-danger'>"+s+"</span>";
  }
  // class used to represent rs ethnic readings
  class RSReading {
    String reading;
    // urn refers to the place name 
    // TODO check if these should be URNs when it comes to this parsing.
    String urn;
    
    // Place object
    Place place;
    
    // Do a lookup when the object loads
    RSReading(XML node) {
      reading = node.getContent();
      urn = node.getString("n", "");
      place = places.find(urn);
    }
    
    public String render() {
      if(place == null) {
        return tr(td(reading)+td(urn)+td(warning("Not Resolved"))+td(warning("No Description"))); 
      } else {
        return place.render(reading); 
      }
    }
  }
  // class used to represent xml errors
  class XMLError {
    String warning;
    String desc;
    
    XMLError(String description, String warningText) {
      warning = warningText;
      desc = description;
    }
    
    public String render() {
      return tr(td("<code>"+desc+"</code>")+td(warning)); 
    }
  }
  
  // class used to represent personal name readings
  class PersNameReading {
    String reading;
    // urn refers to the person name 
    String urn;
    // person object
    Person person;
    
    PersNameReading(XML node) {
      reading = node.getContent();
      urn = node.getString("n", "");
      person = persons.find(urn);
    }
    
    public String render() {
      if(person == null) {
        return tr(td(reading)+td(urn)+td(warning("Not Resolved"))+td(warning("No Description"))); 
      } else {
        return person.render(reading); 
      }
    }
  }
  
  // class used to represent place name readings
  class PlaceNameReading {
    String reading;
    String urn;
    Place place;
    
    PlaceNameReading(XML node) {
      reading = node.getContent();
      urn = node.getString("n", "");
      place = places.find(urn);
    }
    
    public String render() {
      if(place == null) {
        return tr(td(reading)+td(urn)+td(warning("Not Resolved"))+td(warning("No Description"))); 
      } else {
        return place.render(reading); 
      }
    }
  }
  
  // This loads the levels and their tag names
  public void loadLevels() {
    
    addToLevel("A", "unclear", "gap", "sic"); 
    addToLevel("B", "foreign", "num", "w");
    addToLevel("C", "add", "del", "abbr", "expan", "sic", "corr", "orig", "reg");
    addToLevel("D", "persName", "placeName","rs","title");
    addToLevel("E", "q", "cit","ref");
    // these also include #text, which cannot be avoided easily
    addToLevel("F", "body", "teiHeader","#text","editor","titlestmt","publicationstmt","sourcedesc","filedesc","teiheader","text","floatingText","div","l","p","item","figDesc","note");
  }
  // class used for simple paleo checks
  class Paleo {
    String target; 
    String manuscript; 
    
    String[] lines; 
    
    Paleo(String manuscript, String target) {
      this.target = target;
      this.manuscript = manuscript;
    }
    
    public void load() {
      String fileName = "paleography/paleo";
      fileName += manuscript.equals("vb") ? "msB" : "e3";
      fileName += target.equals(SCHOLIA)  ? "_scholia" : "";
      fileName += ".cex";
      lines = readFile(fileName);
    }
    
    public void validate() {
      StringBuilder reportLines = new StringBuilder();
      String modeString = MODE.substring(0,1).toUpperCase() + MODE.substring(1);
      String manuscriptString = MANUSCRIPT.equals("vb") ? "<em>Venetus B</em>" : "<em>Upsilon 1.1</em>"; 
      reportLines.append("<h1>"+modeString+" for "+TARGET+" of " + manuscriptString + "</h1>"); 
      reportLines.append("<table class='table table-striped'><tr>");
      reportLines.append("<th>Observation</th><th>Text</th><th>Image</th><th>Comments</th></tr>");
      for(int i = 1; i < lines.length; i++) {
        String reportLine = "<tr>";
        String line = lines[i];
        if(line.trim().length() < 1) continue; 
        
        String[] cexParts = line.split("#");
        // Three or four parts are accepted; the fourth, a comment, is optional and left empty when
        // missing.
        if(cexParts.length != 4 && cexParts.length != 3) {
          println("not enough parts", cexParts.length);
          continue;
        }
        URN obsUrn = new URN(cexParts[0]);
        if(!obsUrn.valid) {
          println(i, obsUrn.error); 
        }
        URN textUrn = new URN(cexParts[1]); 
        if(!textUrn.valid) {
          println(i, textUrn.error); 
        }
        URN imgUrn = new URN(cexParts[2]); 
        if(!imgUrn.valid) {
          println(i, imgUrn.error); 
        }
        
        if(obsUrn.valid) {
          reportLine += td(obsUrn.object);
        } else {
          reportLine += td(obsUrn.error);
        }
        if(textUrn.valid) {
          // Only the modifier of the text URN is shown, which is null when the URN has no "@".
          reportLine += td(textUrn.modifier);
        } else {
          reportLine += td(textUrn.error);
        }
        if(imgUrn.valid) {
          // Paleography images are requested at width 50.
          reportLine += td(getImageFromUrn(imgUrn, 50));
        } else {
          reportLine += td(imgUrn.error);
        }
        if(cexParts.length >= 4) {
          reportLine += td(cexParts[3]);
        } else {
          reportLine += td("");
        }
        reportLine += "</tr>";
        reportLines.append(reportLine); 
      }
      reportLines.append("</table>");
      
      Report r = new Report(reportLines.toString());
      r.save("paleo"+MANUSCRIPT+(TARGET.equals("scholia") ? "_scholia" : "")+".html");
      r.open();
      exit();
    }
  }
  
  // class used to ease the report generation process
  class Report {
    String[] lines;
    String url;
    Report(String data) {
      // The report body is built without newlines, so this usually gives a single line.
      lines = data.split("\n");
    }
    Report(String[] dataLines) {
      lines = dataLines;
    }
    // can either report to ../reports/filename or ../reports/folder/filename
    public void save(String url) {
      // Reports go to a "reports" folder beside the data folder; any subfolder in url becomes part
      // of the path.
      String fileName = dataPath("../reports/"+url);
      this.url = fileName;
      // Two extra slots hold the HTML head and tail around the body lines, e.g. 3 body lines make
      // an array of 5.
      String[] totalLines = new String[lines.length+2];
      totalLines[0] = HTML_HEAD;
      for(int i = 1; i < lines.length+1;i++){
        totalLines[i] = lines[i-1];
      }
      totalLines[totalLines.length-1] = HTML_TAIL;
      saveStrings(fileName, totalLines);
    }
    public void open() {
      if(url != null) {
        // open only works after save has set url; otherwise it does nothing.
        launch(url);
      } 
    } 
  }
  
  // research + figure out how to deal with returned URNs because those with @
  // get a lot of them
  // TODO: decide if we want to handle spaces and other special characters in an URN here?
  class URN {
    String error = "";
    boolean valid = false;
    
    String urn;
    String schema;
    String namespace;
    String project;
    String collection;
    String object;
    
    String modifier;
    
    URN(String s) {
      // The whole URN is lowercased before parsing, so every stored field is lowercase; any
      // comparison against these fields must use lowercase literals, which is why "greeklit" is
      // tested rather than the mixed-case form.
      urn = s.toLowerCase();
      String[] parts = urn.split(":");
      // Splitting on ":" must give exactly five parts (urn, namespace, project, collection,
      // object); a colon inside the modifier would raise the count and mark the URN invalid.
      if(parts.length != 5) {
        error = "A Cite2Urn or CTS Urn should always consist of 5 parts, this one consists of "+  parts.length +" parts: "+urn;
        return;
      } 
      if(!parts[0].equals("urn")) {
        error = "A Cite2Urn or CTS Urn should always start with 'urn'";
        return;
      }
      schema = "urn";
      if(!parts[1].equals("cite2") && !parts[1].equals("cts")) {
        error = "A Cite2Urn or CTS Urn should always have a namespace of 'cite2' or 'cts' > " + parts[1];
        return;
      }
      namespace = parts[1];
      if(!parts[2].equals("hmt") && !parts[2].equals("greeklit")) {
        error = "A Cite2Urn or CTSUrn in this project should always have a project definition of 'hmt' or 'greekLit' >" + parts[2];
        return;
      }
      // The project is always recorded as "hmt", even when the input said "greeklit", so two URNs
      // that differ only in project compare equal here.
      project = "hmt";
      collection = parts[3];
      object = parts[4];
      // pull out the @ symbol and the modifier part
      if(object.indexOf("@") > -1) {
        modifier = object.substring(object.indexOf("@")+1);
      }
      // valid is set only after every check passes; on any early return the fields after the
      // failing check stay null and error holds the reason.
      valid = true;
    }
    
    public String getCollectionForUrl() {
      if (collection == null) return "";
      // the \\ escapes a point, good to know for later
      return collection.replaceAll("\\.","/");
    }
    public String getObjectWithoutModifier() {
      if(modifier == null) {
        return object; 
      } else {
        // replaceAll treats "@"+modifier as a regular expression, so modifier characters such as
        // "." or "+" act as pattern symbols rather than literal text.
        return object.replaceAll("@" + modifier, ""); 
      }
    }
    
    public String toString() {
      return urn;
    }
    
    public boolean isIdentical(URN u) {
      if (u == null || !u.valid) {
        return false; 
      }
      
      // This reads u.modifier.equals, so it needs u to carry a modifier; other fields come from a
      // valid URN and are never null.
      if(u.schema.equals(schema) && u.namespace.equals(namespace) &&  u.project.equals(project)
      &&  u.collection.equals(collection) && u.object.equals(object) && u.modifier.equals(modifier)) { 
        return true; 
      }
      return false; 
    }
  }
  
  // Setup function for desktop application
  public void settings() {
    size(760,130);
  }
  
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Validation" };
    // Extra command-line arguments follow the sketch name when passed to PApplet.main.
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  } 
  
  // Short interface
  interface IUpdate {
    void update();
  }
  
  interface IRender {
    void render();
  }
}
