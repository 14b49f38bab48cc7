package com.lanmelix.gpxparser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the tracks of a GPX file: each trk with its name and the trkpt points of all its
 * segments, with elevation, time and heart rate (gpxtpx:hr, or heartrate when hr is missing).
 */
public class GPXParser {

	private File mFile;
	private Track[] mTracks = new Track[0];

	public GPXParser(File file) {
		mFile = file;
	}

	public Track[] getTracks() {
		return mTracks;
	}

	/**
	 * Returns false when the file cannot be read as XML or has no track with points; the tracks
	 * of the previous call are then kept.
	 */
	public boolean parse() {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so that external entities are never resolved
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// the parser does not support this feature
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(mFile);
			doc.getDocumentElement().normalize();

			List<Track> tracks = new ArrayList<Track>();
			NodeList nTracks = doc.getElementsByTagName("trk");
			for (int k = 0; k < nTracks.getLength(); k++) {
				Element eTrack = (Element) nTracks.item(k);
				Track track = new Track();
				// Only the trk's own name, not a name inside its points
				for (Node child = eTrack.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeName().equals("name")) {
						track.mName = child.getTextContent().trim();
					}
				}
				NodeList nPoints = eTrack.getElementsByTagName("trkpt");
				for (int j = 0; j < nPoints.getLength(); j++) {
					track.mPoints.add(readPoint((Element) nPoints.item(j)));
				}
				// A track without points is left out, so every track has a first and last point.
				if (!track.mPoints.isEmpty()) tracks.add(track);
			}
			if (tracks.isEmpty()) return false;
			mTracks = tracks.toArray(new Track[tracks.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private TrackPoint readPoint(Element eTrackPoint) throws java.text.ParseException {
		TrackPoint point = new TrackPoint();
		point.setLatitude(Double.parseDouble(eTrackPoint.getAttribute("lat")));
		point.setLongitude(Double.parseDouble(eTrackPoint.getAttribute("lon")));

		String ele = text(eTrackPoint, "ele");
		if (ele != null) point.setElevation(Double.parseDouble(ele));

		String time = text(eTrackPoint, "time");
		if (time != null) point.setTime(computeTime(time));

		String hr = text(eTrackPoint, "gpxtpx:hr");
		if (hr == null) hr = text(eTrackPoint, "heartrate");
		if (hr != null) {
			Extension extension = new Extension();
			extension.setHeartrate((int) Double.parseDouble(hr));
			point.setExtension(extension);
		}
		return point;
	}

	/**
	 * Text of the first element with this tag, or null when there is none or it is empty.
	 */
	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) return null;
		String value = list.item(0).getTextContent().trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * Milliseconds since the Epoch of a UTC time, with ("2013-05-01T10:00:00.250Z") or without
	 * ("2013-05-01T10:00:00Z") the fraction; an unreadable time throws and fails the parse.
	 */
	private static long computeTime(String timeString) throws java.text.ParseException {
		SimpleDateFormat df_gpx = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		SimpleDateFormat df_gpx2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		df_gpx.setTimeZone(TimeZone.getTimeZone("GMT"));
		df_gpx2.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date mydate;
		if (timeString.contains(".")) mydate = df_gpx2.parse(timeString);
		else mydate = df_gpx.parse(timeString);
		return mydate.getTime();
	}

	public static class Track {
		private String mName = null;
		private List<TrackPoint> mPoints = new ArrayList<TrackPoint>();

		public String getName() {
			return mName;
		}

		public TrackPoint[] getPoints() {
			return mPoints.toArray(new TrackPoint[mPoints.size()]);
		}

		/**
		 * Time of the first point in milliseconds.
		 */
		public long getFirstPointTime() {
			return mPoints.get(0).getTime();
		}

		/**
		 * Time of the last point in milliseconds.
		 */
		public long getLastPointTime() {
			return mPoints.get(mPoints.size() - 1).getTime();
		}
	}
}
