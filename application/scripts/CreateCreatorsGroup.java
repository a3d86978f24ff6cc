// Saves the Rights group 'Creators' that holds the logged-in user (on a fresh database su) and may create the
// types of the collection NewDocuments (config/collections/Collection_NewDocuments.xml): the navigation bar's
// create then offers them to him. Run once by a logged-in application:
// application.performAction( "bshfile:CreateCreatorsGroup.java" )
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

user = application.getUser();
if( application.getAccessManager().getGroupByName( user.getClientId(), "Creators" ) == null ) {
    group = application.create( "Rights", "Group" );
    group.setValue( "Name", "Creators" );
    group.setValue( "CreatableDocuments", application.getCollectionManager().getCollection( "NewDocuments" ) );
    users = new ValueList();
    users.add( new DocumentLink( "Rights", "User", new Value( user.getId() ) ) );
    group.setValue( "Users", users );
    group.save( true );
}
print( "Group 'Creators' holds " + user.getLogin() + ", who may create: "
    + user.getCreatableDocuments( application.getAccessManager() ) );
