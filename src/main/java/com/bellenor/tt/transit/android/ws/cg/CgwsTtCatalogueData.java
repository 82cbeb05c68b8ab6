/*
 * Models a timetable catalogue that arrives as JSON from a web-service call and is passed between
 * components through the ApiParcelable save/read format. Three node kinds share CgwsBaseNode:
 * timetable leaves, combination nodes whose rules point at other nodes by ident, and package nodes
 * that list idents. Products, product categories, tabs and button texts hang off these nodes.
 * CgwsTtCatalogue parses or reads all the lists, then derives an ident-to-node map and, from that
 * map, per-node product lists that include products inherited from containing nodes. CgwsTiParam
 * runs the CgwsTiParamWithoutCombNodeIcons request and repackages its result as a CgwsTiResult,
 * which adds per-node license dates and a wear list grouped by tab category. Every read
 * constructor must consume fields in the same order its save writes them.
 */
package com.bellenor.tt.transit.android.ws.cg;

import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.itemsEqual;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.transit.android.common.TtClasses.EzmGroupTtCombId;
import com.bellenor.tt.transit.android.common.TtClasses.EzmWearCombName;
import com.bellenor.tt.transit.android.common.TtClasses.EzmWearCombsList;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase.ICgwsContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrBase.CgwsEzTt;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtCombinationRule;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsCombNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every type here is a static nested class.
 */
public class CgwsTtCatalogueData {

	/**
	 * A product category made of a name, a button text and a flags int. A product refers to it by
	 * its position in CgwsTtCatalogue.productCats, through CgwsProduct.getProductCatInd.
	 */
	public static class CgwsProductCat extends ApiParcelable {
		/**
		 * Rebuilds instances from the parcel format through the ApiDataInput constructor; the same
		 * pattern recurs in every parcelable type below.
		 */
		public static final ApiCreator<CgwsProductCat> CREATOR = new ApiCreator<CgwsProductCat>() {
			@Override
			public CgwsProductCat create(ApiDataInput in) {
				return new CgwsProductCat(in);
			}

			@Override
			public CgwsProductCat[] newArray(int size) {
				return new CgwsProductCat[size];
			}
		};
		
		private final String name;
		private final String btnText;
		private final int flags;
		
		public CgwsProductCat(String name, String btnText, int flags) {
			this.name = name;
			this.btnText = btnText;
			this.flags = flags;
		}
		/**
		 * getString and getInt throw JSONException when a key is absent, so a category missing any
		 * of the three fields aborts parsing of the whole catalogue.
		 */
		public CgwsProductCat(JSONObject json) throws JSONException {
			this.name = json.getString("Name");
			this.btnText = json.getString("BtnText");
			this.flags = json.getInt("Flags");
		}
		/**
		 * Reads in exactly the order save writes: name, button text, flags. Changing one side
		 * without the other misaligns every later field in the stream.
		 */
		public CgwsProductCat(ApiDataInput in) {
			this.name = in.readString();
			this.btnText = in.readString();
			this.flags = in.readInt();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(this.name);
			out.write(this.btnText);
			out.write(this.flags);
		}
		
		public String getName() {
			return name;
		}
		public String getBtnText() {
			return btnText;
		}
		public int getFlags() {
			return flags;
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(name);
			result = 29 * result + hashCodeCheckNull(btnText);
			result = 29 * result + flags;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsProductCat)) return false;
			CgwsProductCat o = (CgwsProductCat) obj;
			if(o  == null) return false;
			return equalsCheckNull(name, o.name)
					&& equalsCheckNull(btnText, o.btnText)
					&& flags == o.flags;
		}
	}

	/**
	 * A product offered on a node. productCatInd is the index of its category in the catalogue's
	 * productCats list, and orderKey sorts product lists in ascending order in
	 * CgwsTtCatalogue.generateNodesProducts.
	 */
	public static class CgwsProduct extends ApiParcelable {
		public static final ApiCreator<CgwsProduct> CREATOR = new ApiCreator<CgwsProduct>() {
			@Override
			public CgwsProduct create(ApiDataInput in) {
				return new CgwsProduct(in);
			}

			@Override
			public CgwsProduct[] newArray(int size) {
				return new CgwsProduct[size];
			}
		};
		
		private final String id;
		private final int productCatInd;
		private final String payload;
		private final int orderKey;
		
		public CgwsProduct(String id, int productCatInd, String payload, int orderKey) {
			this.id = id;
			this.productCatInd = productCatInd;
			this.payload = payload;
			this.orderKey = orderKey;
		}
		/**
		 * All four keys are required. ProductCatInd is not range-checked here, only when
		 * CgwsTtCatalogue looks the category up.
		 */
		public CgwsProduct(JSONObject json) throws JSONException {
			this.id = json.getString("Id");
			this.productCatInd = json.getInt("ProductCatInd");
			this.payload = json.getString("Payload");
			this.orderKey = json.getInt("OrderKey");
		}
		/**
		 * Field order must match save: id, category index, payload, order key.
		 */
		public CgwsProduct(ApiDataInput in) {
			this.id = in.readString();
			this.productCatInd = in.readInt();
			this.payload = in.readString();
			this.orderKey = in.readInt();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(this.id);
			out.write(this.productCatInd);
			out.write(this.payload);
			out.write(this.orderKey);
		}
		
		public String getId() {
			return id;
		}
		public int getProductCatInd() {
			return productCatInd;
		}
		public String getPayload() {
			return payload;
		}
		public int getOrderKey() {
			return orderKey;
		}
		
		/**
		 * Not cached, so it is recomputed from the four fields on every call.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(id);
			result = 29 * result + productCatInd;
			result = 29 * result + hashCodeCheckNull(payload);
			result = 29 * result + orderKey;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsProduct)) return false;
			CgwsProduct o = (CgwsProduct) obj;
			if(o  == null) return false;
			return equalsCheckNull(id, o.id)
					&& productCatInd == o.productCatInd
					&& equalsCheckNull(payload, o.payload)
					&& orderKey == o.orderKey;
		}
	}

	/**
	 * Three button captions, stored exactly as received.
	 */
	public static class CgwsNodeBtn extends ApiParcelable {
		public static final ApiCreator<CgwsNodeBtn> CREATOR = new ApiCreator<CgwsNodeBtn>() {
			@Override
			public CgwsNodeBtn create(ApiDataInput in) {
				return new CgwsNodeBtn(in);
			}

			@Override
			public CgwsNodeBtn[] newArray(int size) {
				return new CgwsNodeBtn[size];
			}
		};
		
		private final String textBuy;
		private final String textDownload;
		private final String textUpdate;
		
		public CgwsNodeBtn(String textBuy, String textDownload, String textUpdate) {
			this.textBuy = textBuy;
			this.textDownload = textDownload;
			this.textUpdate = textUpdate;
		}
		/**
		 * TextBuy, TextDownload and TextUpdate are each required in the JSON object.
		 */
		public CgwsNodeBtn(JSONObject json) throws JSONException {
			this.textBuy = json.getString("TextBuy");
			this.textDownload = json.getString("TextDownload");
			this.textUpdate = json.getString("TextUpdate");
		}
		public CgwsNodeBtn(ApiDataInput in) {
			this.textBuy = in.readString();
			this.textDownload = in.readString();
			this.textUpdate = in.readString();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(this.textBuy);
			out.write(this.textDownload);
			out.write(this.textUpdate);
		}
		
		public String getTextBuy() {
			return textBuy;
		}
		public String getTextDownload() {
			return textDownload;
		}
		public String getTextUpdate() {
			return textUpdate;
		}
		
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(textBuy);
			result = 29 * result + hashCodeCheckNull(textDownload);
			result = 29 * result + hashCodeCheckNull(textUpdate);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsNodeBtn)) return false;
			CgwsNodeBtn o = (CgwsNodeBtn) obj;
			if(o  == null) return false;
			return equalsCheckNull(textBuy, o.textBuy)
					&& equalsCheckNull(textDownload, o.textDownload)
					&& equalsCheckNull(textUpdate, o.textUpdate);
		}
	}

	/**
	 * A catalogue tab: an id, a name that may contain HTML, and the idents of the nodes it lists.
	 * createWearCombsListIfIsEzm resolves those idents through the catalogue's nodesMap.
	 */
	public static class CgwsNodeTab extends ApiParcelable {
		public static final ApiCreator<CgwsNodeTab> CREATOR = new ApiCreator<CgwsNodeTab>() {
			@Override
			public CgwsNodeTab create(ApiDataInput in) {
				return new CgwsNodeTab(in);
			}

			@Override
			public CgwsNodeTab[] newArray(int size) {
				return new CgwsNodeTab[size];
			}
		};
		
		private final String id;
		private final String name;
		private final ImmutableList<String> idents;
		
		public CgwsNodeTab(String id, String name, ImmutableList<String> idents) {
			this.id = id;
			this.name = name;
			this.idents = idents;
		}
		/**
		 * Idents are copied in array order into an immutable list. An empty JSON array yields an
		 * empty list, while a missing Idents key throws JSONException.
		 */
		public CgwsNodeTab(JSONObject json) throws JSONException {
			this.id = json.getString("Id");
			this.name = json.getString("Name");
			ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
			JSONArray jsonList = json.getJSONArray("Idents");
		    for (int i = 0; i < jsonList.length(); i++) {
		    	builder.add(jsonList.getString(i));
		    }
		    this.idents = builder.build();
		}
		/**
		 * readStrings yields the idents list that save writes with writeStrings after id and name.
		 */
		public CgwsNodeTab(ApiDataInput in) {
			this.id = in.readString();
			this.name = in.readString();
			this.idents = in.readStrings();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(this.id);
			out.write(this.name);
			out.writeStrings(this.idents);
		}
		
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public ImmutableList<String> getIdents() {
			return idents;
		}
		
		/**
		 * Caches the hash, with HASHCODE_INVALID meaning not yet computed. Computing it once is
		 * enough because all fields are final and the list is immutable.
		 */
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if(_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + hashCodeCheckNull(id);
				result = 29 * result + hashCodeCheckNull(name);
				result = 29 * result + itemsHashCode(idents);
				// A computed value that happens to equal the sentinel is swapped for
				// HASHCODE_INVALID_REPLACEMENT; otherwise it would be recomputed on every call.
				_hash = result != HASHCODE_INVALID ? result : HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsNodeTab)) return false;
			CgwsNodeTab o = (CgwsNodeTab) obj;
			if(o  == null) return false;
			return equalsCheckNull(id, o.id)
					&& equalsCheckNull(name, o.name)
					&& itemsEqual(idents, o.idents);
		}
		
		/**
		 * Lazily built display form of name; it is not part of equals, hashCode or the parcel.
		 */
		private Spanned nameSpanned;
		/**
		 * Converts with CustomHtml only on the first call. Later calls return the cached Spanned
		 * and ignore the Context they are given.
		 */
		public Spanned getNameSpanned(Context context) {
			if(nameSpanned == null) {
				nameSpanned = CustomHtml.fromHtml(context, name);
			}
			return nameSpanned;
		}
	}
	
	/**
	 * A combination node whose rules refer to other nodes by ident. CgwsTtCatalogue follows the
	 * non-empty rule idents both when flattening to timetables and when pushing products down.
	 */
	public static class CgwsCombNode extends CgwsBaseNode implements ICgwsCombNode {
		public static final ApiCreator<CgwsCombNode> CREATOR = new ApiCreator<CgwsCombNode>() {
			@Override
			public CgwsCombNode create(ApiDataInput in) {
				return new CgwsCombNode(in);
			}

			@Override
			public CgwsCombNode[] newArray(int size) {
				return new CgwsCombNode[size];
			}
		};
		
		private final ImmutableList<CgwsTtCombinationRule> rules;

		/**
		 * The base constructor reads the shared fields first; then each element of Rules is parsed
		 * into a CgwsTtCombinationRule.
		 */
		public CgwsCombNode(JSONObject json) throws JSONException {
			super(json);
			ImmutableList.Builder<CgwsTtCombinationRule> builder = new ImmutableList.Builder<CgwsTtCombinationRule>();
			JSONArray jsonList1 = json.getJSONArray("Rules");
		    for (int i = 0; i < jsonList1.length(); i++) {
		    	builder.add(new CgwsTtCombinationRule(jsonList1.getJSONObject(i)));
		    }
		    this.rules = builder.build();
		}
		/**
		 * Base fields come first in the stream, so super(in) must run before the rules list is
		 * read, mirroring save.
		 */
		public CgwsCombNode(ApiDataInput in) {
			super(in);
			this.rules = in.readImmutableList(CgwsTtCombinationRule.CREATOR);
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			super.save(out, parcelableFlags);
			out.write(this.rules, parcelableFlags);
		}
		
		@Override
		public ImmutableList<CgwsTtCombinationRule> getRules() {
			return rules;
		}
		
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if(_hash == HASHCODE_INVALID) {
				// Starts from the base-class hash, which CgwsBaseNode caches separately, then
				// folds in the rule list.
				int result = super.hashCode();
				result = 29 * result + itemsHashCode(rules);
				_hash = result != HASHCODE_INVALID ? result : HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsCombNode)) return false;
			CgwsCombNode o = (CgwsCombNode) obj;
			if(o  == null) return false;
			return super.equals(o)
					&& itemsEqual(rules, o.rules);
		}
		
		@Override
		public int getNodeType() {
			return NODE_COMB;
		}

		/**
		 * Chooses the icon by ident prefix: "vlak" gives the train icon, "bus" the bus icon, and
		 * anything else the city icon. For example, "bus12" gives the bus icon.
		 */
		@Override
		public StyledIcon getStyledIcon(Context c) {
			if(getIdent().startsWith("vlak")) {
				return getStyledIconTrain(c);
			}
			else if(getIdent().startsWith("bus")) {
				return getStyledIconBus(c);
			}
			else {
				return getStyledIconCity(c);
			}
		}
	}
	
	/**
	 * A package node listing the idents of the nodes it contains. Products declared on a package
	 * are pushed down to those nodes by CgwsTtCatalogue.addProducts.
	 */
	public static class CgwsPackgNode extends CgwsBaseNode {
		public static final ApiCreator<CgwsPackgNode> CREATOR = new ApiCreator<CgwsPackgNode>() {
			@Override
			public CgwsPackgNode create(ApiDataInput in) {
				return new CgwsPackgNode(in);
			}

			@Override
			public CgwsPackgNode[] newArray(int size) {
				return new CgwsPackgNode[size];
			}
		};
		
		private final ImmutableList<String> idents;

		/**
		 * Idents listed here may name nodes that are absent from the catalogue; the traversal code
		 * checks nodesMap and skips them.
		 */
		public CgwsPackgNode(JSONObject json) throws JSONException {
			super(json);
			ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
			JSONArray jsonList1 = json.getJSONArray("Idents");
		    for (int i = 0; i < jsonList1.length(); i++) {
		    	builder.add(jsonList1.getString(i));
		    }
		    this.idents = builder.build();
		}
		public CgwsPackgNode(ApiDataInput in) {
			super(in);
			this.idents = in.readStrings();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			super.save(out, parcelableFlags);
			out.writeStrings(this.idents);
		}
		
		public ImmutableList<String> getIdents() {
			return idents;
		}

		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if(_hash == HASHCODE_INVALID) {
				int result = super.hashCode();
				result = 29 * result + itemsHashCode(idents);
				_hash = result != HASHCODE_INVALID ? result : HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsPackgNode)) return false;
			CgwsPackgNode o = (CgwsPackgNode) obj;
			if(o  == null) return false;
			return super.equals(o)
					&& itemsEqual(idents, o.idents);
		}
		
		@Override
		public int getNodeType() {
			return NODE_PACKG;
		}
		
		/**
		 * Every package gets the one shared package icon, whatever its ident.
		 */
		@Override
		public StyledIcon getStyledIcon(Context c) {
			return getStyledIconPackage(c);
		}
	}
	
	/**
	 * Pairs a product with the node that declares it and with its resolved category. These entries
	 * fill the per-node lists in CgwsTtCatalogue, where node is the product's owner and can differ
	 * from the node whose list holds the entry.
	 */
	public static class CgwsNodeWithProduct {
		private final CgwsBaseNode node;
		private final CgwsProduct product;
		private final CgwsProductCat productCat;
		
		public CgwsNodeWithProduct(CgwsBaseNode node, CgwsProduct product, CgwsProductCat productCat) {
			this.node = node;
			this.product = product;
			this.productCat = productCat;
		}
		
		public CgwsBaseNode getNode() {
			return node;
		}
		public CgwsProductCat getProductCat() {
			return productCat;
		}
		public CgwsProduct getProduct() {
			return product;
		}
	}
	
	/**
	 * Fields and behaviour common to timetable, combination and package nodes. getNodeType returns
	 * one of the three NODE_ constants, which the catalogue switches on before casting to the
	 * concrete class.
	 */
	public static abstract class CgwsBaseNode extends ApiParcelable {
		/**
		 * save does not write these values; a node's concrete type is fixed by which catalogue
		 * list it is stored in.
		 */
		public static final int NODE_TT = 0;
		public static final int NODE_COMB = 1;
		public static final int NODE_PACKG = 2;
		
		private final String ident;
		private final String name;
		private final String desc;
		/**
		 * CgwsTiResult.generateLicensesTo turns this into a date; zero or negative values map to
		 * CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC there.
		 */
		private final int licenseTo;
		private final ImmutableList<CgwsProduct> products;
		/**
		 * Product ids listed here are removed from this node's list in the catalogue, including
		 * products the node inherits from containing nodes.
		 */
		private final ImmutableList<String> hiddenProductIds;
		private final int btnInd;
		private final int flags;
		
		public CgwsBaseNode(String ident, String name, String desc, int licenseTo, ImmutableList<CgwsProduct> products, ImmutableList<String> hiddenProductIds, int btnInd, int flags) {
			this.ident = ident;
			this.name = name;
			this.desc = desc;
			this.licenseTo = licenseTo;
			this.products = products;
			this.hiddenProductIds = hiddenProductIds;
			this.btnInd = btnInd;
			this.flags = flags;
		}

		/**
		 * All keys are required. Products entries become CgwsProduct objects and HiddenProductIds
		 * entries become strings, both in array order.
		 */
		public CgwsBaseNode(JSONObject json) throws JSONException {
			this.ident = json.getString("Ident");
			this.name = json.getString("Name");
			this.desc = json.getString("Desc");
			this.licenseTo = json.getInt("LicenseTo");
			ImmutableList.Builder<CgwsProduct> builderP = new ImmutableList.Builder<CgwsProduct>();
			JSONArray jsonList__2 = json.getJSONArray("Products");
		    for (int i = 0; i < jsonList__2.length(); i++) {
		    	builderP.add(new CgwsProduct(jsonList__2.getJSONObject(i)));
		    }
		    this.products = builderP.build();
		    ImmutableList.Builder<String> builderH = new ImmutableList.Builder<String>();
			JSONArray jsonList__3 = json.getJSONArray("HiddenProductIds");
		    for (int i = 0; i < jsonList__3.length(); i++) {
		    	builderH.add(jsonList__3.getString(i));
		    }
		    this.hiddenProductIds = builderH.build();
			this.btnInd = json.getInt("BtnInd");
			this.flags = json.getInt("Flags");
		}
		public CgwsBaseNode(ApiDataInput in) {
			this.ident = in.readString();
			this.name = in.readString();
			this.desc = in.readString();
			// Data saved at app version code 111 or lower has one extra string after desc. It must
			// be consumed here, or every later field would be read from the wrong position; the
			// save below never writes it.
			if(in.getDataAppVersionCode() <= 111)
				in.readString(); // obsolete field, skipped
			this.licenseTo = in.readInt();
			this.products = in.readImmutableList(CgwsProduct.CREATOR);
			this.hiddenProductIds = in.readStrings();
			this.btnInd = in.readInt();
			this.flags = in.readInt();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			out.write(this.ident);
			out.write(this.name);
			out.write(this.desc);
			out.write(this.licenseTo);
			out.write(this.products, parcelableFlags);
			out.writeStrings(this.hiddenProductIds);
			out.write(this.btnInd);
			out.write(this.flags);
		}
		
		public String getIdent() {
			return ident;
		}
		public String getName() {
			return name;
		}
		public int getLicenseTo() {
			return licenseTo;
		}
		public abstract int getNodeType();
		public ImmutableList<CgwsProduct> getProducts() {
			return products;
		}
		public ImmutableList<String> getHiddenProductIds() {
			return hiddenProductIds;
		}
		public int getBtnInd() {
			return btnInd;
		}
		public int getFlags() {
			return flags;
		}
		/**
		 * Cached like the other node hashes; subclasses fold their own fields into this value.
		 */
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if(_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + hashCodeCheckNull(ident);
				result = 29 * result + hashCodeCheckNull(name);
				result = 29 * result + hashCodeCheckNull(desc);
				result = 29 * result + licenseTo;
				result = 29 * result + itemsHashCode(products);
				result = 29 * result + itemsHashCode(hiddenProductIds);
				result = 29 * result + btnInd;
				result = 29 * result + flags;
				_hash = result != HASHCODE_INVALID ? result : HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsBaseNode)) return false;
			CgwsBaseNode o = (CgwsBaseNode) obj;
			if(o  == null) return false;
			return equalsCheckNull(ident, o.ident)
					&& equalsCheckNull(name, o.name)
					&& equalsCheckNull(desc, o.desc)
					&& licenseTo == o.licenseTo
					&& itemsEqual(products, o.products)
					&& itemsEqual(hiddenProductIds, o.hiddenProductIds)
					&& btnInd == o.btnInd
					&& flags == o.flags;
		}
		
		/**
		 * The two parts of desc, filled together on first use by setupDesc; a null descList means
		 * the split has not run yet.
		 */
		private String descList;
		private String descDetail;
		/**
		 * String.split treats this as a regular expression; these three characters contain no
		 * metacharacters, so they match literally.
		 */
		private static final String DESC_DELIMITER = "###";
		/**
		 * For example, desc "Short###Long" gives "Short" here and "Long" from getDescDetail.
		 */
		public String getDescList() {
			setupDesc();
			return descList;
		}
		public String getDescDetail() {
			setupDesc();
			return descDetail;
		}
		
		public abstract StyledIcon getStyledIcon(Context c);
		
		/**
		 * The icon caches are static, so each kind has one instance shared by every node, and its
		 * colour is resolved from the Context passed on the first call only.
		 */
		private static StyledIcon styledIconTrain;
		protected static StyledIcon getStyledIconTrain(Context c) {
			if(styledIconTrain == null) {
				styledIconTrain = new StyledIcon(StyledIcon.TYPE_Train, ContextCompat.getColor(c, R.color.green));
			}
			return styledIconTrain;
		}

		private static StyledIcon styledIconBus;
		protected static StyledIcon getStyledIconBus(Context c) {
			if(styledIconBus == null) {
				styledIconBus = new StyledIcon(StyledIcon.TYPE_Bus, ContextCompat.getColor(c, R.color.blue));
			}
			return styledIconBus;
		}

		private static StyledIcon styledIconCity;
		protected static StyledIcon getStyledIconCity(Context c) {
			if(styledIconCity == null) {
				styledIconCity = new StyledIcon(StyledIcon.TYPE_City, ContextCompat.getColor(c, R.color.blue_gray));
			}
			return styledIconCity;
		}

		private static StyledIcon styledIconPackage;
		protected static StyledIcon getStyledIconPackage(Context c) {
			if(styledIconPackage == null) {
				styledIconPackage = new StyledIcon(StyledIcon.TYPE_Package, ContextCompat.getColor(c, R.color.red));
			}
			return styledIconPackage;
		}
		
		// desc holds the list text and optionally the detail text, separated by DESC_DELIMITER
		private void setupDesc() {
			if(descList == null) {
				// Limit -1 keeps trailing empty parts: "Short###" splits to ["Short", ""], so the
				// detail is empty rather than falling back to the list text. Only the first two
				// parts are used: "A###B###C" gives "A" and "B".
				String[] split = desc.split(DESC_DELIMITER, -1);
				descList = split.length > 0 ? split[0] : "";
				// Without a delimiter the detail repeats the list text, so "Only" gives "Only" for
				// both. An empty desc splits to [""] and gives empty strings for both.
				descDetail = split.length > 1 ? split[1] : descList;
			}
		}
	}
	
	/**
	 * A timetable leaf, the only type generateTtNodes collects; it adds a file size and a version
	 * to the base fields.
	 */
	public static class CgwsTtNode extends CgwsBaseNode {
		public static final ApiCreator<CgwsTtNode> CREATOR = new ApiCreator<CgwsTtNode>() {
			@Override
			public CgwsTtNode create(ApiDataInput in) {
				return new CgwsTtNode(in);
			}

			@Override
			public CgwsTtNode[] newArray(int size) {
				return new CgwsTtNode[size];
			}
		};
		
		private final int fileSize;
		private final int version;

		/**
		 * FileSize and Version are required ints, read after the base fields.
		 */
		public CgwsTtNode(JSONObject json) throws JSONException {
			super(json);
			this.fileSize = json.getInt("FileSize");
			this.version = json.getInt("Version");
		}
		public CgwsTtNode(ApiDataInput in) {
			super(in);
			this.fileSize = in.readInt();
			this.version = in.readInt();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			super.save(out, parcelableFlags);
			out.write(this.fileSize);
			out.write(this.version);
		}
		
		public int getFileSize() {
			return fileSize;
		}
		public int getVersion() {
			return version;
		}
		
		/**
		 * Recomputed on every call on top of the cached base hash.
		 */
		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 29 * result + fileSize;
			result = 29 * result + version;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsTtNode)) return false;
			CgwsTtNode o = (CgwsTtNode) obj;
			if(o  == null) return false;
			return super.equals(o)
					&& fileSize == o.fileSize
					&& version == o.version;
		}
		
		@Override
		public int getNodeType() {
			return NODE_TT;
		}

		/**
		 * Uses the same prefix rule as CgwsCombNode: "vlak" gives train, "bus" gives bus, and
		 * anything else gives city.
		 */
		@Override
		public StyledIcon getStyledIcon(Context c) {
			if(getIdent().startsWith("vlak")) {
				return getStyledIconTrain(c);
			}
			else if(getIdent().startsWith("bus")) {
				return getStyledIconBus(c);
			}
			else {
				return getStyledIconCity(c);
			}
		}
	}

	/**
	 * The whole catalogue: six lists read from JSON or the parcel, plus two maps derived from
	 * them. The maps are rebuilt after every read and never saved.
	 */
	public static class CgwsTtCatalogue extends ApiParcelable {
		public static final ApiCreator<CgwsTtCatalogue> CREATOR = new ApiCreator<CgwsTtCatalogue>() {
			@Override
			public CgwsTtCatalogue create(ApiDataInput in) {
				return new CgwsTtCatalogue(in);
			}

			@Override
			public CgwsTtCatalogue[] newArray(int size) {
				return new CgwsTtCatalogue[size];
			}
		};
		
		private final ImmutableList<CgwsTtNode> ttNodes;
		private final ImmutableList<CgwsCombNode> combNodes;
		private final ImmutableList<CgwsPackgNode> packgNodex;
		private final ImmutableList<CgwsNodeTab> nodeTabs;
		private final ImmutableList<CgwsNodeBtn> nodeBtns;
		private final ImmutableList<CgwsProductCat> productCats;
		
		/**
		 * Ident to node, across all three node lists.
		 */
		private final ImmutableMap<String, CgwsBaseNode> nodesMap;
		/**
		 * Ident to the sorted, hidden-filtered products shown for that node, both its own and
		 * those it inherits.
		 */
		private final ImmutableMap<String, ImmutableList<CgwsNodeWithProduct>> nodesProducts;

		public CgwsTtCatalogue(JSONObject json) throws JSONException {
			ImmutableList.Builder<CgwsTtNode> builder1 = new ImmutableList.Builder<CgwsTtNode>();
			JSONArray jsonList1 = json.getJSONArray("TtNodes");
		    for (int i = 0; i < jsonList1.length(); i++) {
		    	builder1.add(new CgwsTtNode(jsonList1.getJSONObject(i)));
		    }
		    this.ttNodes = builder1.build();
		    
		    ImmutableList.Builder<CgwsCombNode> builder2 = new ImmutableList.Builder<CgwsCombNode>();
			JSONArray jsonList2 = json.getJSONArray("CombNodes");
		    for (int i = 0; i < jsonList2.length(); i++) {
		    	builder2.add(new CgwsCombNode(jsonList2.getJSONObject(i)));
		    }
		    this.combNodes = builder2.build();
		    
		    ImmutableList.Builder<CgwsPackgNode> builder3 = new ImmutableList.Builder<CgwsPackgNode>();
			// The JSON key is "PackgNodex", spelled the same as the field.
			JSONArray jsonList3 = json.getJSONArray("PackgNodex");
		    for (int i = 0; i < jsonList3.length(); i++) {
		    	builder3.add(new CgwsPackgNode(jsonList3.getJSONObject(i)));
		    }
		    this.packgNodex = builder3.build();
		    
		    ImmutableList.Builder<CgwsNodeTab> builder4 = new ImmutableList.Builder<CgwsNodeTab>();
			JSONArray jsonList4 = json.getJSONArray("NodeTabs");
		    for (int i = 0; i < jsonList4.length(); i++) {
		    	builder4.add(new CgwsNodeTab(jsonList4.getJSONObject(i)));
		    }
		    this.nodeTabs = builder4.build();
		    
		    ImmutableList.Builder<CgwsNodeBtn> builder5 = new ImmutableList.Builder<CgwsNodeBtn>();
			JSONArray jsonList5 = json.getJSONArray("NodeBtns");
		    for (int i = 0; i < jsonList5.length(); i++) {
		    	builder5.add(new CgwsNodeBtn(jsonList5.getJSONObject(i)));
		    }
		    this.nodeBtns = builder5.build();
		    
		    ImmutableList.Builder<CgwsProductCat> builder6 = new ImmutableList.Builder<CgwsProductCat>();
			JSONArray jsonList6 = json.getJSONArray("ProductCats");
		    for (int i = 0; i < jsonList6.length(); i++) {
		    	builder6.add(new CgwsProductCat(jsonList6.getJSONObject(i)));
		    }
		    this.productCats = builder6.build();
		    
		    // Must follow the list parsing. generateNodesProducts reads both nodesMap and
		    // productCats, so these two calls must also stay in this order.
		    this.nodesMap = generatedNodesMap();
		    this.nodesProducts = generateNodesProducts();
		}
		public CgwsTtCatalogue(ApiDataInput in) {
			this.ttNodes = in.readImmutableList(CgwsTtNode.CREATOR);
			this.combNodes = in.readImmutableList(CgwsCombNode.CREATOR);
			this.packgNodex = in.readImmutableList(CgwsPackgNode.CREATOR);
			this.nodeTabs = in.readImmutableList(CgwsNodeTab.CREATOR);
			this.nodeBtns = in.readImmutableList(CgwsNodeBtn.CREATOR);
			this.productCats = in.readImmutableList(CgwsProductCat.CREATOR);
		    // The derived maps are not part of the stream, so they are regenerated here exactly as
		    // after JSON parsing.
		    this.nodesMap = generatedNodesMap();
		    this.nodesProducts = generateNodesProducts();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			// Writes only the six lists, in the order the ApiDataInput constructor reads them.
			out.write(this.ttNodes, parcelableFlags);
			out.write(this.combNodes, parcelableFlags);
			out.write(this.packgNodex, parcelableFlags);
			out.write(this.nodeTabs, parcelableFlags);
			out.write(this.nodeBtns, parcelableFlags);
			out.write(this.productCats, parcelableFlags);
		}
		
		public ImmutableList<CgwsTtNode> getTtNodes() {
			return ttNodes;
		}
		public ImmutableList<CgwsCombNode> getCombNodes() {
			return combNodes;
		}
		public ImmutableList<CgwsPackgNode> getPackgNodex() {
			return packgNodex;
		}
		public ImmutableList<CgwsNodeTab> getNodeTabs() {
			return nodeTabs;
		}
		public ImmutableList<CgwsNodeBtn> getNodeBtns() {
			return nodeBtns;
		}
		public ImmutableList<CgwsProductCat> getProductCats() {
			return productCats;
		}
		
		/**
		 * Hash and equality cover only the six lists; the derived maps follow from them.
		 */
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if(_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + itemsHashCode(ttNodes);
				result = 29 * result + itemsHashCode(combNodes);
				result = 29 * result + itemsHashCode(packgNodex);
				result = 29 * result + itemsHashCode(nodeTabs);
				result = 29 * result + itemsHashCode(nodeBtns);
				result = 29 * result + itemsHashCode(productCats);
				_hash = result != HASHCODE_INVALID ? result : HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj) {
		    if (this == obj) return true;
		    if (!(obj instanceof CgwsTtCatalogue)) return false;
			CgwsTtCatalogue o = (CgwsTtCatalogue) obj;
			if(o  == null) return false;
			return itemsEqual(ttNodes, o.ttNodes)
					&& itemsEqual(combNodes, o.combNodes)
					&& itemsEqual(packgNodex, o.packgNodex)
					&& itemsEqual(nodeTabs, o.nodeTabs)
					&& itemsEqual(nodeBtns, o.nodeBtns)
					&& itemsEqual(productCats, o.productCats);
		}
		
		/**
		 * Returns null for an ident that appears in none of the node lists.
		 */
		public CgwsBaseNode getNode(String ident) {
			return nodesMap.get(ident);
		}
		public ImmutableMap<String, CgwsBaseNode> getNodesMap() {
			return nodesMap;
		}
		/**
		 * Returns an empty list for a known node with no visible products, and null for an unknown
		 * ident, because generateNodesProducts creates an entry for every node in nodesMap.
		 */
		public ImmutableList<CgwsNodeWithProduct> getProducts(String ident) {
			return nodesProducts.get(ident);
		}
		
		/**
		 * Flattens a node depth-first into its timetable leaves, appending them to ttNodesOut.
		 * Packages recurse into each ident, combinations into each non-empty rule ident, and a
		 * timetable adds itself. Unknown idents add nothing, and a leaf reachable by two paths is
		 * appended twice. For example, package P with idents [T1, C], where C has rules to T2 and
		 * T1, yields [T1, T2, T1].
		 */
		public void generateTtNodes(String ident, ArrayList<CgwsTtNode> ttNodesOut) {
			final CgwsBaseNode node = nodesMap.get(ident);
			if(node != null) {
				switch(node.getNodeType()) {
				case CgwsBaseNode.NODE_PACKG:
					for(String subIdent : ((CgwsPackgNode)node).getIdents()) {
						generateTtNodes(subIdent, ttNodesOut);
					}
					break;
				case CgwsBaseNode.NODE_COMB:
					for(CgwsTtCombinationRule crule : ((CgwsCombNode)node).getRules()) {
						if(!TextUtils.isEmpty(crule.getIdent())) {
							generateTtNodes(crule.getIdent(), ttNodesOut);
						}
					}
					break;
				case CgwsBaseNode.NODE_TT:
					ttNodesOut.add((CgwsTtNode)node);
					break;
				}
			}
		}
		
		/**
		 * Later loops overwrite earlier ones. If an ident appears in several lists, the package
		 * node replaces the combination node, which replaces the timetable node.
		 */
		private ImmutableMap<String, CgwsBaseNode> generatedNodesMap() {
			Map<String, CgwsBaseNode> map = new HashMap<String, CgwsBaseNode>();
			
			for(CgwsBaseNode node : ttNodes) {
				map.put(node.getIdent(), node);
			}
			for(CgwsBaseNode node : combNodes) {
				map.put(node.getIdent(), node);
			}
			for(CgwsBaseNode node : packgNodex) {
				map.put(node.getIdent(), node);
			}
			
			return ImmutableMap.copyOf(map);
		}
		
		/**
		 * Works in two passes. First, every node's own products are paired with their categories
		 * and pushed through addProducts into the node and everything it contains. Then each list
		 * is sorted and stripped of the hidden products of the node that owns the list.
		 */
		private ImmutableMap<String, ImmutableList<CgwsNodeWithProduct>> generateNodesProducts() {
			HashMap<String, ArrayList<CgwsNodeWithProduct>> map = new HashMap<String, ArrayList<CgwsNodeWithProduct>>();

			for(CgwsBaseNode n : nodesMap.values()) {
				ArrayList<CgwsNodeWithProduct> list = new ArrayList<CgwsNodeWithProduct>();
				for(CgwsProduct p : n.getProducts()) {
					// productCats.get throws IndexOutOfBoundsException when a ProductCatInd lies
					// outside the category list, which fails construction of the whole catalogue.
					list.add(new CgwsNodeWithProduct(n, p, productCats.get(p.getProductCatInd())));
				}
				
				addProducts(n, list, map);
			}
			
			// sort
			Comparator<CgwsNodeWithProduct> comp = new Comparator<CgwsNodeWithProduct>()  {
				// Lower orderKey comes first; equal keys fall back to the owning node's name. For
				// example, keys 1, 2, 2 with owners "B" and "A" on the 2s sort as 1, then A, then
				// B.
				public int compare(CgwsNodeWithProduct o1, CgwsNodeWithProduct o2) {
			        if(o1.getProduct().getOrderKey() != o2.getProduct().getOrderKey()) {
			        	return o1.getProduct().getOrderKey() < o2.getProduct().getOrderKey() ? -1 : 1;
			        }
			        else {
			            return o1.getNode().getName().compareTo(o2.getNode().getName());
			        }
			     }
			  };

			// sort, remove hiddenProducts and make immutable
			Map<String, ImmutableList<CgwsNodeWithProduct>> mapSorted = new HashMap<String, ImmutableList<CgwsNodeWithProduct>>();
			for(Map.Entry<String, ArrayList<CgwsNodeWithProduct>> a : map.entrySet()) {
				ArrayList<CgwsNodeWithProduct> val = a.getValue();
				// Collections.sort is stable, so entries equal in both key and owner name keep the
				// order in which they were added.
				Collections.sort(val, comp);
				ImmutableList.Builder<CgwsNodeWithProduct> valSorted = ImmutableList.builder();
				// Hidden ids come from the node owning this list, not from the product's owner.
				// For example, package P has product a (orderKey 2) and contains T, which has
				// product b (orderKey 1) and hides "a". T's list sorts to [b, a] and then drops a,
				// leaving [b], while P keeps [a].
				CgwsBaseNode node = nodesMap.get(a.getKey());
				for(CgwsNodeWithProduct val0 : val) {
					if(!node.getHiddenProductIds().contains(val0.getProduct().getId())) {
						valSorted.add(val0);
					}
				}
				mapSorted.put(a.getKey(), valSorted.build());
			}

		    return ImmutableMap.copyOf(mapSorted);
		}
		
		// adds the products to the node and recursively to all nodes it contains
		private void addProducts(CgwsBaseNode node, ArrayList<CgwsNodeWithProduct> products, HashMap<String, ArrayList<CgwsNodeWithProduct>> map) {
			ArrayList<CgwsNodeWithProduct> nodePr = map.get(node.getIdent());
			if(nodePr == null) {
				// Cloned rather than stored directly because the same products list is passed to
				// every contained node; sharing it would let a later addAll on one node's entry
				// leak into the others.
				nodePr = (ArrayList<CgwsNodeWithProduct>)products.clone();
				map.put(node.getIdent(), nodePr);
			}
			else {
				// Entries accumulate. A node reachable from two parents, or listed twice by one
				// parent, receives that parent's products once per path.
				nodePr.addAll(products);
			}

			// An empty list still creates the node's entry above but stops the recursion; this is
			// how nodes without products end up with an empty list.
			if(products.size() > 0) {
				switch(node.getNodeType()) {
				case CgwsBaseNode.NODE_PACKG:
					for(String subIdent : ((CgwsPackgNode)node).getIdents()) {
						// Idents with no node in nodesMap are skipped. Timetable nodes contain
						// nothing, so the switch has no case for them.
						if(nodesMap.containsKey(subIdent)) {
							addProducts(nodesMap.get(subIdent), products, map);
						}
					}
					break;
				case CgwsBaseNode.NODE_COMB:
					for(CgwsTtCombinationRule crule : ((CgwsCombNode)node).getRules()) {
						if(!TextUtils.isEmpty(crule.getIdent()) && nodesMap.containsKey(crule.getIdent())) {
							addProducts(nodesMap.get(crule.getIdent()), products, map);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * The web-service request for the catalogue. It uses the "ttcatalogue" sub-path with an empty
	 * JSON object as post content, and parses the response into CgwsTiResultWithoutCombNodeIcons.
	 */
	public static class CgwsTiParamWithoutCombNodeIcons extends CgwsBaseAuth.CgwsAuthParam {
		public static final ApiCreator<CgwsTiParamWithoutCombNodeIcons> CREATOR = new ApiCreator<CgwsTiParamWithoutCombNodeIcons>() {
			@Override
			public CgwsTiParamWithoutCombNodeIcons create(ApiDataInput in) {
				return new CgwsTiParamWithoutCombNodeIcons(in);
			}

			@Override
			public CgwsTiParamWithoutCombNodeIcons[] newArray(int size) {
				return new CgwsTiParamWithoutCombNodeIcons[size];
			}
		};

		public CgwsTiParamWithoutCombNodeIcons() {
		}
		/**
		 * There are no fields, so nothing is read, matching the empty save.
		 */
		public CgwsTiParamWithoutCombNodeIcons(ApiDataInput in) {
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
		}

        @Override
		public CgwsTiResultWithoutCombNodeIcons createErrorResult(ITaskContext uiContext, ITask task, ITaskError error) {
			// An error result carries no catalogue, no ttToLoad, a zero combinationsVersion and
			// null strings.
			return new CgwsTiResultWithoutCombNodeIcons(this, error, null, null, 0, null, null);
		}

		@Override
		public String getSubPath() {
			return "ttcatalogue";
		}

		@Override
        public JSONObject getPostContentAuth(ICgwsContext uiContext) throws JSONException {
			return new JSONObject();
		}

		@Override
		public CgwsTiResultWithoutCombNodeIcons createResult(ICgwsContext uiContext, ITask task,	JSONObject json) throws JSONException {
			return new CgwsTiResultWithoutCombNodeIcons(uiContext, task, this, json);
		}
	}
	
	/**
	 * Holds the parsed catalogue response. The payload fields are filled only when isValidResult()
	 * holds after the base constructor; otherwise they are set to null or zero.
	 */
	public static class CgwsTiResultWithoutCombNodeIcons extends CgwsBase.CgwsResult<CgwsTiParamWithoutCombNodeIcons> {
		public static final ApiCreator<CgwsTiResultWithoutCombNodeIcons> CREATOR = new ApiCreator<CgwsTiResultWithoutCombNodeIcons>() {
			@Override
			public CgwsTiResultWithoutCombNodeIcons create(ApiDataInput in) {
				return new CgwsTiResultWithoutCombNodeIcons(in);
			}

			@Override
			public CgwsTiResultWithoutCombNodeIcons[] newArray(int size) {
				return new CgwsTiResultWithoutCombNodeIcons[size];
			}
		};
		
		private final CgwsTtCatalogue ttCatalogue;
		private final CgwsTtBase.CgwsTtToLoad ttToLoad;
		private final int combinationsVersion;
		private final String googleAPIKey;
		private final String downloadUrlWithPlaceHolder;
		
		public CgwsTiResultWithoutCombNodeIcons(CgwsTiParamWithoutCombNodeIcons param, ITaskError error,
				CgwsTtCatalogue ttCatalogue, CgwsTtBase.CgwsTtToLoad ttToLoad, int combinationsVersion, String googleAPIKey, String downloadUrlWithPlaceHolder) {
			super(param, error);
			this.ttCatalogue = ttCatalogue;
			this.ttToLoad = ttToLoad;
			this.combinationsVersion = combinationsVersion;
			this.googleAPIKey = googleAPIKey;
			this.downloadUrlWithPlaceHolder = downloadUrlWithPlaceHolder;
		}
		/**
		 * The base constructor runs first and decides validity. Only for a valid result are the
		 * catalogue, TtToLoad, CombinationsVersion and key fields required, each throwing
		 * JSONException when missing.
		 */
		public CgwsTiResultWithoutCombNodeIcons(ICgwsContext uiContext, ITask task, CgwsTiParamWithoutCombNodeIcons param, JSONObject json) throws JSONException {
			super(param, task, uiContext, json);
			if(isValidResult()) {
				this.ttCatalogue = new CgwsTtCatalogue(json.getJSONObject("TtCatalogue"));
				this.ttToLoad = new CgwsTtBase.CgwsTtToLoad(json.getJSONObject("TtToLoad"));
				this.combinationsVersion = json.getInt("CombinationsVersion");
				this.googleAPIKey = json.getString("GoogleAPIKey");
				// DownloadUrlWithPlaceHolder is optional; when it is absent,
				// CgwsTiResult.DEFAULT_URL_WT_PLACEHOLDER is used.
				this.downloadUrlWithPlaceHolder = json.optString("DownloadUrlWithPlaceHolder", CgwsTiResult.DEFAULT_URL_WT_PLACEHOLDER);
			}
			else {
				this.ttCatalogue = null;
				this.ttToLoad = null;
				this.combinationsVersion = 0;
				this.googleAPIKey = null;
				this.downloadUrlWithPlaceHolder = null;
			}
		}
		public CgwsTiResultWithoutCombNodeIcons(ApiDataInput in) {
			super(in, CgwsTiParamWithoutCombNodeIcons.CREATOR);
			if(isValidResult()) {
				this.ttCatalogue = in.readObject(CgwsTtCatalogue.CREATOR);
				this.ttToLoad = in.readObject(CgwsTtBase.CgwsTtToLoad.CREATOR);
				this.combinationsVersion = in.readInt();
				this.googleAPIKey = in.readString();
				// Data from app version code 93 or lower has no URL field, so the default is
				// substituted without reading anything.
				this.downloadUrlWithPlaceHolder = in.getDataAppVersionCode() <= 93 ? CgwsTiResult.DEFAULT_URL_WT_PLACEHOLDER : in.readString();
			}
			else {
				this.ttCatalogue = null;
				this.ttToLoad = null;
				this.combinationsVersion = 0;
				this.googleAPIKey = null;
				this.downloadUrlWithPlaceHolder = null;
			}
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			super.save(out, parcelableFlags);
			// The payload is written only for valid results, which matches the read constructor
			// branching on isValidResult() after the base read.
			if(isValidResult()) {
				out.write(this.ttCatalogue, parcelableFlags);
				out.write(this.ttToLoad, parcelableFlags);
				out.write(this.combinationsVersion);
				out.write(this.googleAPIKey);
				out.write(this.downloadUrlWithPlaceHolder);
			}
		}
		
		public CgwsTtCatalogue getTtCatalogue() {
			return ttCatalogue;
		}
		public CgwsTtBase.CgwsTtToLoad getTtToLoad() {
			return ttToLoad;
		}
		public int getCombinationsVersion() {
			return combinationsVersion;
		}
		public String getGoogleAPIKey() {
			return googleAPIKey;
		}
		public String getDownloadUrlWithPlaceHolder() {
			return downloadUrlWithPlaceHolder;
		}
	}	
	
	/**
	 * The task parameter that delegates the network request to CgwsTiParamWithoutCombNodeIcons and
	 * converts its result into a CgwsTiResult.
	 */
	public static class CgwsTiParam extends CmnFuncBase.Param implements CgwsTtBase.ICgwsTiParam {
		public static final ApiCreator<CgwsTiParam> CREATOR = new ApiCreator<CgwsTiParam>() {
			@Override
			public CgwsTiParam create(ApiDataInput in) {
				return new CgwsTiParam(in);
			}

			@Override
			public CgwsTiParam[] newArray(int size) {
				return new CgwsTiParam[size];
			}
		};
		
		public CgwsTiParam() {
		}
		public CgwsTiParam(ApiDataInput in) {
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
		}

		@Override
		protected CgwsTiResult createErrorResult(ITaskError error) {
			// Same empty payload as the request-level error result, with licensesTo left null
			// because the result is not valid.
			return new CgwsTiResult(this, error, null, null, 0, null, null);
		}

        @Override
        public boolean dependsOnLocalCgFiles() {
            return false;
        }

        @Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext uiContext) {
			return EXECUTION_SETTINGS_CG_WS;
		}

		@Override
		protected CgwsTiResult createResult(IContext uiContext, ITask task) throws TaskException {
			// Calls createResult(uiContext, task) on a fresh CgwsTiParamWithoutCombNodeIcons and
			// casts the outcome. A null outcome is returned as null, an invalid one becomes an
			// error result with the same error, and a valid one is copied field by field into a
			// CgwsTiResult with an OK error.
			CgwsTiParamWithoutCombNodeIcons paramNoIcons = new CgwsTiParamWithoutCombNodeIcons();
			CgwsTiResultWithoutCombNodeIcons resultNoIcons = (CgwsTiResultWithoutCombNodeIcons) paramNoIcons.createResult(uiContext, task);

			if (resultNoIcons == null) {
				return null;
			} else if (!resultNoIcons.isValidResult()) {
				return createErrorResult(resultNoIcons.getError());
			} else {
				return new CgwsTiResult(this, BaseError.createOk(this, task),
						resultNoIcons.getTtCatalogue(),
						resultNoIcons.getTtToLoad(),
						resultNoIcons.getCombinationsVersion(),
						resultNoIcons.getGoogleAPIKey(),
						resultNoIcons.getDownloadUrlWithPlaceHolder());
			}
		}
	}	

	/**
	 * The result consumers see. Besides the fields copied from the request result, it derives
	 * licensesTo from the catalogue and builds the wear list on demand.
	 */
	public static class CgwsTiResult extends CmnFuncBase.Result<CgwsTiParam> implements CgwsTtBase.ICgwsTiResult {
		/**
		 * The placeholder text that DEFAULT_URL_WT_PLACEHOLDER contains.
		 */
		public static final String URL_IDENT_PLACEHOLDER = "{ident}";
		public static final String DEFAULT_URL_WT_PLACEHOLDER = "http://downloads.timetables.example/v11/{ident}.cg";
		public static final ApiCreator<CgwsTiResult> CREATOR = new ApiCreator<CgwsTiResult>() {
			@Override
			public CgwsTiResult create(ApiDataInput in) {
				return new CgwsTiResult(in);
			}

			@Override
			public CgwsTiResult[] newArray(int size) {
				return new CgwsTiResult[size];
			}
		};
		
		private final CgwsTtCatalogue ttCatalogue;
		private final CgwsTtBase.CgwsTtToLoad ttToLoad;
		private final int combinationsVersion;
		private final String googleAPIKey;
		private final String downloadUrlWithPlaceHolder;
		private final ImmutableMap<String, DateMidnight> licensesTo;
		
		public CgwsTiResult(CgwsTiParam param, ITaskError error,
				CgwsTtCatalogue ttCatalogue, CgwsTtBase.CgwsTtToLoad ttToLoad, int combinationsVersion, String googleAPIKey, String downloadUrlWithPlaceHolder) {
			super(param, error);
			this.ttCatalogue = ttCatalogue;
			this.ttToLoad = ttToLoad;
			this.combinationsVersion = combinationsVersion;
			this.googleAPIKey = googleAPIKey;
			this.downloadUrlWithPlaceHolder = downloadUrlWithPlaceHolder;
			// licensesTo is derived and never saved, so both constructors compute it last, once
			// ttCatalogue is set and isValidResult() can be answered.
			this.licensesTo = generateLicensesTo();
		}
		public CgwsTiResult(ApiDataInput in) {
			super(in);
			if(isValidResult()) {
				this.ttCatalogue = in.readObject(CgwsTtCatalogue.CREATOR);
				this.ttToLoad = in.readObject(CgwsTtBase.CgwsTtToLoad.CREATOR);
				this.combinationsVersion = in.readInt();
				this.googleAPIKey = in.readString();
				this.downloadUrlWithPlaceHolder = in.getDataAppVersionCode() <= 93 ? DEFAULT_URL_WT_PLACEHOLDER : in.readString();
				// deprecated param
				if(in.getDataAppVersionCode() <= 111) {
					in.readImmutableList(CmnIcon.CREATOR);
				}
			}
			else {
				this.ttCatalogue = null;
				this.ttToLoad = null;
				this.combinationsVersion = 0;
				this.googleAPIKey = null;
				this.downloadUrlWithPlaceHolder = null;
			}

			this.licensesTo = generateLicensesTo();
		}
		@Override
		public void save(ApiDataOutput out, int parcelableFlags) {
			super.save(out, parcelableFlags);
			if(isValidResult()) {
				out.write(this.ttCatalogue, parcelableFlags);
				out.write(this.ttToLoad, parcelableFlags);
				out.write(this.combinationsVersion);
				out.write(this.googleAPIKey);
				out.write(this.downloadUrlWithPlaceHolder);
			}
		}
		
		public CgwsTtCatalogue getTtCatalogue() {
			return ttCatalogue;
		}
		@Override
		public CgwsTtToLoad getTtToLoad() {
			return ttToLoad;
		}
		@Override
		public int getCombinationsVersion() {
			return combinationsVersion;
		}
		@Override
		public String getGoogleAPIKey() {
			return googleAPIKey;
		}
		@Override
		public List<? extends ICgwsCombNode> getCombNodes() {
			// Exposes the catalogue's combination nodes as the ICgwsCombNode list the interface
			// asks for.
			return ttCatalogue.getCombNodes();
		}
		@Override
		public String getOnlineInfoTitle() {
			// Always empty for this result type, as is the link below.
			return "";
		}
		@Override
		public String getOnlineInfoLink() {
			return "";
		}
		@Override
		public String getDownloadUrlWithPlaceHolder() {
			return downloadUrlWithPlaceHolder;
		}
		@Override
		public EzmWearCombsList createWearCombsListIfIsEzm() {
			Map<String, EzmWearCombName> combNames = new HashMap<String, EzmWearCombName>();
			ImmutableList.Builder<EzmGroupTtCombId> groupedCombs = ImmutableList.builder();
			Map<String, CgwsEzTt> ttPrivate = new HashMap<String, CgwsEzTt>();

			for(CgwsNodeTab t : ttCatalogue.getNodeTabs()) {
				int categoryInd;
				switch (t.getId()) {
					case "category.train":
						categoryInd = 1000;
						break;
					case "category.bus":
						categoryInd = 0;
						break;
					case "category.city":
						categoryInd = 2000;
						break;
					default:
						categoryInd = -1;
						break;
				}

				if(categoryInd >= 0) {
					for(String i : t.getIdents()) {
						CgwsBaseNode n = ttCatalogue.getNodesMap().get(i);
						if(n != null) {
							switch (n.getNodeType()) {
								case CgwsBaseNode.NODE_TT: {
									CgwsTtNode tt = (CgwsTtNode) n;
									String ttName = tt.getName();
									// Cuts at the last " - ": "Alpha - Beta - Gamma" becomes
									// "Alpha - Beta", and a name without the separator is kept
									// whole.
									if (ttName.contains(" - ")) {
										ttName = ttName.substring(0, ttName.lastIndexOf(" - "));
									}

									// Both maps are keyed by ident, so a timetable listed in
									// several tabs keeps the values from the last tab, while
									// groupedCombs gets one entry per occurrence.
									combNames.put(tt.getIdent(), new EzmWearCombName(ttName, t.getName(), categoryInd));
									ttPrivate.put(tt.getIdent(), new CgwsEzTt(tt.getIdent(), ttName, tt.getFileSize(), tt.getVersion()));
									groupedCombs.add(new EzmGroupTtCombId(tt.getIdent(), new GroupIdNormal(ImmutableList.of(tt.getIdent()))));
									break;
								}
							}
						}
					}
				}
			}

			return new EzmWearCombsList(ImmutableMap.copyOf(combNames), groupedCombs.build(), ImmutableMap.copyOf(ttPrivate));
		}

		public ImmutableMap<String, DateMidnight> getLicensesTo() {
			return licensesTo;
		}
		
		/**
		 * Returns null for an invalid result, so getLicensesTo is null in that case too.
		 */
		private ImmutableMap<String, DateMidnight> generateLicensesTo() {
			if(!isValidResult()) return null;
			
			Map<String, DateMidnight> res = new HashMap<String, DateMidnight>();
			for(CgwsBaseNode n : ttCatalogue.getNodesMap().values()) {
				// Both 0 and -1 map to the minimum-date constant; any positive value is converted
				// by CppDateTimeUtils.getDateFromCpp.
				res.put(n.getIdent(), n.getLicenseTo() <= 0 ? CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC : CppDateTimeUtils.getDateFromCpp(n.getLicenseTo()));
			}
			return ImmutableMap.copyOf(res);
		}

        @Override
        public boolean isCacheableResult() {
            return false;
        }
    }
}
