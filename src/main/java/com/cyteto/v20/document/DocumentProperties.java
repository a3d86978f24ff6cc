/*
 * Builds an editable form for a host document's access rights. The constructor works only when the
 * application and the host share a client id. It reads the host's current rights into named string
 * values, and publishes the client's users and groups as the "AllUsers" and "AllGroups"
 * collections. getView lazily builds a grid view bound to those values, or only a notice label
 * when the clients differ. On OK, the listener maps the chosen strings back to ids and access
 * codes through allUsers and the access manager, applies them to the host, optionally saves it,
 * and closes the view.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Document holding the access rights of a host document, with a view to edit them.
 *
 */
public class DocumentProperties extends Document {

	private static final long serialVersionUID = 1L;

	/**
	 * Document whose rights are shown and replaced when OK is pressed.
	 */
	private Document host;
	/**
	 * Created on the first getView call; later calls return the same instance.
	 */
	private View view;
	/**
	 * Maps each listed user's display string to its User, so the owner string chosen in the form
	 * can be turned back into an id. It is filled only in the constructor. Two users with the same
	 * string leave only the later one in the map.
	 */
	private StrictMap<String,User> allUsers = new StrictHashMap<>();
	/**
	 * When true, OK also calls host.save(false) before closing the view.
	 */
	private boolean save;


	public DocumentProperties( final Application application,
							   final Document host,
							   final boolean save ) {

		super( application );

		this.host = host;
		this.save = save;

		String applicationClient = application.getClientId();

		// For a host from another client no values or collections are set up, and getView then
		// shows only a notice label.
		if ( applicationClient.equals( host.getClientId() ) ) {

			final AccessManager accessManager = application.getAccessManager();


			// prepare data
			IndividualAccessRights rights = AccessManager.getRights( host, true );
			// Falls back to the owner id as text, e.g. owner 42 shows as "42" when no user with
			// that id is found.
			String userDescription = "" + rights.getOwner();
			String clientId = application.getClientId();
			User user = accessManager.getUserById(
				clientId,
				rights.getOwner() );

			if ( user != null ) {
				userDescription = user.getDescription();
			}


			// store data in document
			try {

				// These value names match the field component names created in getView and the
				// names read back by the OK handler.
				addValue(
					"Owner",
					Value.create( userDescription ),
					false );

				addValue(
					"Relatives",
					Value.create(
						accessManager.getGroupName( clientId, rights.getRelatives() ) ),
					false );

				addValue(
					"Friends",
					Value.create(
						accessManager.getGroupName( clientId, rights.getFriends() ) ),
					false );

				addValue(
					"OwnerAccess",
					Value.create( AccessManager.getAccessName( rights.getOwnerAccess() ) ),
					false );

				addValue(
					"RelativesAccess",
					Value.create( AccessManager.getAccessName( rights.getRelativesAccess() ) ),
					false );

				addValue(
					"FriendsAccess",
					Value.create( AccessManager.getAccessName( rights.getFriendsAccess() ) ),
					false );

				addValue(
					"OthersAccess",
					Value.create( AccessManager.getAccessName( rights.getOthersAccess() ) ),
					false );

				// Set to the time of construction; the OK handler never reads it.
				addValue(
					"Date",
					Value.create( new DateTime() ),
					false );


				// The four access values share one captions category, the same one each time.
				setProperty(
					"OwnerAccess",
					"CaptionsCategory",
					Value.create( "Value.AccessRights" ) );

				setProperty(
					"RelativesAccess",
					"CaptionsCategory",
					Value.create( "Value.AccessRights" ) );

				setProperty(
					"FriendsAccess",
					"CaptionsCategory",
					Value.create( "Value.AccessRights" ) );

				setProperty(
					"OthersAccess",
					"CaptionsCategory",
					Value.create( "Value.AccessRights" ) );
			}
			catch ( DuplicateValueException e ) {
				// should not happen
			}


			// user list for select value
			ValueList userList = new ValueList();
			// Even though the users are requested for this client, each user's own client id is
			// checked again and users from other clients are skipped.
			Iterator<User> i1 = accessManager.getUsers( applicationClient );
			while ( i1.hasNext() ) {

				final User u = i1.next();
				if ( u.getClientId().equals( applicationClient ) ) {

					String s = u.getDescription();
					// A null description falls back to the id as text. The same string becomes
					// both the list entry and the allUsers key, so the owner lookup on OK matches.
					if ( s == null ) s = "" + u.getId();

					userList.add( Value.create( s ) );
					allUsers.put( s, u );
				}
			}


			// group list for select value
			ValueList groupList = new ValueList();
			// The default is "1", so generic groups are filtered out unless the system property is
			// set to something Value.toBoolean reads as false.
			boolean filterGenericGroups =
				Value.toBoolean( System.getProperty(
					"bsm.rights.accessRights.filterGenericGroups", "1" ) );

			Iterator<Group> i2 =
				application.getAccessManager().getGroups( applicationClient );

			while ( i2.hasNext() ) {

				Group g = i2.next();
				// Null groups and groups with no name never reach the list.
				if ( g != null && g.getName() != null ) {

					String s = g.getName();
					// A group is listed unless filtering is on and
					// BsmAccessLogic.isGenericUserGroup flags its name.
					if ( !( filterGenericGroups
								&& BsmAccessLogic.isGenericUserGroup( s ) ) )
						groupList.add( new Value( s ) );
				}
			}


			// Both collections are registered under fixed names on the application's collection
			// manager, so a later DocumentProperties constructor for the same application replaces
			// them.
			application.getCollectionManager().setCollection(
				"AllUsers",
				userList );

			application.getCollectionManager().setCollection(
				"AllGroups",
				groupList );
		}


	}



	/**
	 * Builds the view once: a notice for a foreign-client host, otherwise the rights grid with its
	 * OK/Cancel listener.
	 */
	public View getView() {

		if ( view == null ) {


			// The view reference combines this class with the host's link string.
			view = application.getViewManager().createView( new Gui5Ref(
				DocumentProperties.class,
				new DocumentLink( this.host ).toString() ) );

			view.setDocument( this );
			view.setCaption( application.getCaption( "Access", "STATIC_ACCESS_RIGHTS" ) );
			view.setName( "Properties" );
			view.setComponentSpacing( 5 );
			view.setIcon( "lock" );


			if ( !application.getClientId().equals(
					host.getClientId() ) ) {

				  // Looks up the host's home client only to show its description in the notice; no
				  // fields are installed, so the rights cannot be edited here.
				  final Client client = ClientManager.getInstance().get( host.getClientId() );
				  final LocalizedString caption = new LocalizedString(
				  	"System",
					"Properties of this document can only be changed in its home client: '$0'",
					client.getDescription() );

				  view.addLabel(
					  new Geometry( 1, 1, 1, 1 ),
					  caption.toString( application ) );
			}
			else {

				final AccessManager accessManager =
					application.getAccessManager();


				// prepare rights to select value
				ValueList rightsList = application.
					getCollectionManager().
					getCollection( "AllRights" );

				// The shared "AllRights" collection is cleared and refilled each time a view is
				// built. It gets six entries, the access names for codes 0 through 5, which is the
				// only list the access fields offer.
				rightsList.clear();
				// A byte counter, so each value is passed to getAccessName as a byte access code.
				for ( byte i = 0; i <= 5; i++ ) {

					rightsList.add(
						Value.create( AccessManager.getAccessName( i ) ) );
				}


				// component types: 1 = label, 2 = button, 3 = select field

				// 1st row - owner
				ViewComponent vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Title", 0, 0, 3, 1 );

				((LabelComponent) vc).setCaption( host.getDisplayName() );
				view.install( vc );


				// The four numbers read as column, row, width, height. For example, the title
				// spans three columns on row 0, and "Label_Others" spans two columns so that
				// OthersAccess sits in column 2 like the other access fields.
				vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Owner", 0, 1, 1, 1 );

				((LabelComponent) vc).setCaption( "Owner" );
				((LocalizeableComponent) vc).setAutoTranslate( true );
				view.install( vc );

				// The field name "Owner" ties it to the "Owner" value; its choices come from the
				// "AllUsers" collection.
				vc = view.createViewComponent(
					ComponentTypes.FIELD, "Owner", 1, 1, 1, 1 );

				((FieldComponent) vc).setCollection( "AllUsers" );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "OwnerAccess", 2, 1, 1, 1 );

				((FieldComponent) vc).setCollection( "AllRights" );
				view.install( vc );


				// 2nd row - relatives
				vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Relatives", 0, 2, 1, 1 );

				((LabelComponent) vc).setCaption( "Relatives" );
				((LocalizeableComponent) vc).setAutoTranslate( true );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "Relatives", 1, 2, 1, 1 );

				((FieldComponent) vc).setCollection( "AllGroups" );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "RelativesAccess", 2, 2, 1, 1 );

				((FieldComponent) vc).setCollection( "AllRights" );
				view.install( vc );


				// 3rd row - friends
				vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Friends", 0, 3, 1, 1 );

				((LabelComponent) vc).setCaption( "Friends" );
				((LocalizeableComponent) vc).setAutoTranslate( true );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "Friends", 1, 3, 1, 1 );

				((FieldComponent) vc).setCollection( "AllGroups" );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "FriendsAccess", 2, 3, 1, 1 );

				((FieldComponent) vc).setCollection( "AllRights" );
				view.install( vc );


				// 4th row - others
				vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Others", 0, 4, 2, 1 );

				((LabelComponent) vc).setCaption( "Other users" );
				((LocalizeableComponent) vc).setAutoTranslate( true );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.FIELD, "OthersAccess", 2, 4, 1, 1 );

				((FieldComponent) vc).setCollection( "AllRights" );
				view.install( vc );


				// button row
				vc = view.createViewComponent(
					ComponentTypes.LABEL, "Label_Space1", 0, 5, 3, 1 );

				((LabelComponent) vc).setCaption( " " );
				view.install( vc );


				// Buttons sit on row 7; row 5 holds a blank spacer label and row 6 stays empty.
				vc = view.createViewComponent(
					ComponentTypes.BUTTON, "Button_OK", 1, 7, 1, 1 );

				((LabelComponent) vc).setCaption( "OK" );
				((ButtonComponent) vc).setOnAction( "actionEvent:OK" );
				view.install( vc );

				vc = view.createViewComponent(
					ComponentTypes.BUTTON, "Button_Cancel", 2, 7, 1, 1 );

				((LabelComponent) vc).setCaption( "Cancel" );
				((ButtonComponent) vc).setOnAction( "actionEvent:Cancel" );
				view.install( vc );


				view.setActionListener(

					new ExtendedActionListener() {

						public void actionPerformed( final ActionEvent e ) throws Exception {

							if ( e.getActionCommand().equals( "OK" ) ) {

								// The owner stays SUPERUSER when the "Owner" value is null. It
								// becomes NO_USER when the string is not a key in allUsers, e.g. a
								// description no longer present.
								Integer owner = User.SUPERUSER;
								Integer relatives = Group.NO_GROUP;
								Integer friends = Group.NO_GROUP;
								String s = DocumentProperties.this.stringValue( "Owner" );

								if ( s != null ) {

									final User u = allUsers.get( s );
									if ( u != null )
										owner = u.getId();
									else
										owner = User.NO_USER;
								}

								// Group names are resolved to ids in this document's client.
								String clientId = DocumentProperties.this.getClientId();
								// Relatives stays NO_GROUP when the value is missing or null;
								// friends are handled the same way below.
								if ( DocumentProperties.this.getValue( "Relatives" ) != null &&
										!DocumentProperties.this.getValue( "Relatives" ).isNull() )
									relatives = accessManager.
										getGroupId(
											clientId,
											DocumentProperties.this.getValue( "Relatives" ).stringValue() );

								if ( DocumentProperties.this.getValue( "Friends" ) != null &&
										!DocumentProperties.this.getValue( "Friends" ).isNull() )
									friends = accessManager.
										getGroupId(
											clientId,
											DocumentProperties.this.getValue( "Friends" ).stringValue() );


								// Any access value that is null keeps ACCESS_DENIED; otherwise its
								// name is converted back to a code.
								byte ownerAccess = ACCESS_DENIED;
								byte relativesAccess = ACCESS_DENIED;
								byte friendsAccess = ACCESS_DENIED;
								byte othersAccess = ACCESS_DENIED;

								if ( !DocumentProperties.this.getValue( "OwnerAccess" ).isNull() )
									ownerAccess = AccessManager.getAccessCode( DocumentProperties.this.getValue(
										"OwnerAccess" ).stringValue() );

								if ( !DocumentProperties.this.getValue( "RelativesAccess" ).isNull() )
									relativesAccess = AccessManager.getAccessCode( DocumentProperties.this.getValue(
										"RelativesAccess" ).stringValue() );

								if ( !DocumentProperties.this.getValue( "FriendsAccess" ).isNull() )
									friendsAccess = AccessManager.getAccessCode( DocumentProperties.this.getValue(
										"FriendsAccess" ).stringValue() );

								if ( !DocumentProperties.this.getValue( "OthersAccess" ).isNull() )
									othersAccess = AccessManager.getAccessCode( DocumentProperties.this.getValue(
										"OthersAccess" ).stringValue() );


								final IndividualAccessRights rights =
									new IndividualAccessRights(
										owner,
										relatives,
										friends,
										ownerAccess,
										relativesAccess,
										friendsAccess,
										othersAccess );

								// The rights are set on the host before saving. If the save
								// throws, the host keeps the new rights in memory, the error is
								// shown, and the view stays open.
								host.setAccessRights( rights );

								try {

									if ( save )
										host.save( false );

									// Closes the view that fired the event.
									application.close(
										(View) e.getSource() );
								}
								catch ( Exception ex ) {
									application.show( ex );
								}
							}
							else if ( e.getActionCommand().equals( "Cancel" ) ) {
								// Cancel closes the current view and leaves the host's rights
								// unchanged.
								application.close(
									application.getCurrentView() );
							}
						}
					}
				);
			}
		}

		// Returns the same instance on every call after the first.
		return( view );
	}
}
