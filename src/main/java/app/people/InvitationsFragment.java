package app.people;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.tabs.TabLayout;

import api.ServiceLauncher;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;

public class InvitationsFragment extends Fragment {
    private ProgressBar progressBar;
    private Context context;
    private RecyclerView recyclerView;
    public static int invitationsCount;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences preferences;
    private String username;
    public int page;
    private int sizePage;
    public String searchQuery = "";
    private RequestsAdapter adapter;
    private SearchView searchView;
    private Menu menu;
    private int clearMenuId = 1;
    private Parcelable listState;
    private int adViewType = -1;
    private int footerViewType = -2;
    private ActionBar actionBar;
    private int totalPages;
    private NativeAd nativeAd;
    // Metodo onCreate, establece valores predeterminados:
    // 1.- Inicializa el valor de page a 1.
    // 2.- Establece como activado las opciones del menu.
    // También registra los receivers de los eventos getListInvitations y newInvAdded.
    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        page = 1;
        // This context is kept for the receivers and the RPC calls. onDestroy unregisters the
        // receivers against the same instance.
        context = getActivity();
        setHasOptionsMenu(true);
        LocalBroadcastManager.getInstance(context).registerReceiver(listReceiver, new IntentFilter("getListInvitations"));
        LocalBroadcastManager.getInstance(context).registerReceiver(newInvitationReceiver, new IntentFilter("newInvAdded"));
    }
    // Devuelve la vista con el listado de invitaciones.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Crea una instancia tipo sharedPreferences para obtener datos del usuario conectado.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Obtiene el username del usuario cargado actualmente de los preferences
        username = preferences.getString("usernameUser", "");
        // Crea el cliente SwipeRefreshLayout y asigna el id y layout correctos
        // a través del inflate a la instancia refreshLayout.
        refreshLayout = (SwipeRefreshLayout) inflater.inflate(
                R.layout.fragment_principal_list, container, false);
        // Obtiene el objeto recyclerView desde la instancia de refreshLayout a través
        // de su ID.
        recyclerView = refreshLayout.findViewById(R.id.recyclerview);
        // Se asignan el adaptador y el layout manager al recyclerView.
        setupAdapter();
        // Listener del SwipeRefreshLayout
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // El mismo recibe un metodo onRefresh.
            // Cuando este evento se dispare se cargará el anuncio, se reseteará la vista
            // y se cargará el listado de peticiones.
            @Override
            public void onRefresh() {
                loadNativeAd();
                resetList();
                // A refresh repeats whichever request produced the current list: the plain list,
                // or the search for the current query.
                if (searchQuery.isEmpty())
                    loadRequests(true, false);
                else
                    filterRequests();
            }
        });
        // The host activity must be a PrincipalTabs, otherwise this cast throws.
        actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();
        // Un layout de tipo Linear para administrar los elementos del recyclerView.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // El evento disparado cuando se modifica el estado del scroll.
        // Activa el recyclerView solo si el primer elemento del layout anterior es el 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                InvitationsFragment.this.recyclerView.setEnabled(layoutManager.findFirstVisibleItemPosition() == 0);
            }
        });
        // Se carga el estado actual si es necesario.
        if (listState != null) {
            // This uses the state saved by onSaveInstanceState on this instance.
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        // Se carga el anuncio.
        loadNativeAd();
        // Si el cuadro de búsqueda no tiene valor entonces se carga el listado de invitaciones.
        if (searchQuery.isEmpty())
            loadRequests(true, false);
        // De lo contrario se filtran las invitaciones según el criterio de búsqueda actual.
        else
            filterRequests();
        // Se devuelve la vista completa.
        return refreshLayout;
    }
    // Usado para cargar el anuncio.
    private void loadNativeAd() {
        // Escribe el builder y obtiene el nativeAd como un valor de retorno del listener.
        AdLoader.Builder builder = new AdLoader.Builder(this.getContext(), getString(R.string.native_ad_invitations));
        // Se le envia el callback al builder por medio del metodo forNativeAd.
        // 'NativeAd.OnNativeAdLoadedListener': Clase que se usa cuando el anuncio es cargado.

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            // El callback es del tipo OnNativeAdLoadedListener entonces invocaremos su metodo.
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                // An ad that arrives after onDestroy has nobody left to destroy it.
                if (!isAdded()) {
                    unifiedNativeAd.destroy();
                    return;
                }
                // Si ya había un anuncio cargado entonces debe ser destruido usando .destroy.
                if (nativeAd != null) {
                    // A newly loaded ad replaces the previous one, which is destroyed first so
                    // only one ad is held at a time.
                    nativeAd.destroy();
                }
                // Se guarda el anuncio cargado en la variable de instancia nativeAd y se
                // notifica al adaptador para actualizar la interfaz.
                nativeAd = unifiedNativeAd;
                // A full refresh rebinds position 0 so the ad row can show the newly loaded ad.
                adapter.notifyDataSetChanged();
            }
        }).build().loadAd(new AdRequest.Builder().build());

    }
    // Método onCreateOptionsMenu. Valida la existencia de un criterio de
    // búsqueda e inicializa el menu de invitaciones en la barra superior
    // de la actividad.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Valida la existencia de un criterio de búsqueda.
        boolean emptyQuery = searchQuery.isEmpty();
        // Inicializa y despliega el menu.
        inflater.inflate(R.menu.menu_invitations, menu);
        this.menu = menu;
        setupSearch();
        // Si hay un criterio de búsqueda entonces
        // configuraremos las opciones de búsqueda.
        if (!emptyQuery) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, false);
            searchView.clearFocus();
            AppUtils.hideKeyboard(getActivity());
            // While a query is active, the filter and decline-all options are hidden.
            this.menu.findItem(R.id.filterInvitations).setVisible(false);
            this.menu.findItem(R.id.declineInvitations).setVisible(false);

        }
        // Valida el usuario logueado.
        String username = preferences.getString("usernameUser", "");
        // Si es diferente de "admin" entonces ocultaremos la
        // opción de filtrar invitaciones.
        if (!username.equals("admin")) {
            // Only the user named "admin" keeps the filter option.
            this.menu.findItem(R.id.filterInvitations).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in onCreate are removed here, so broadcasts stop once the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(newInvitationReceiver);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }
    // Se ejecuta cuando el usuario elige una opción del menu; solo maneja la opción "Borrar".
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = (String) item.getTitle();
        // The item is matched by its title, comparing against the same R.string.clear text used
        // when it was added.
        if (title != null && title.equals(getString(R.string.clear))) {
            clearSearchAndReload();
            return true;
        }
        return false;
    }
    // Agrega la opción "Borrar" al menu cuando hay una búsqueda activa.
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // si hay un criterio de búsqueda y el item clearMenuId aún no existe.
        if (!searchQuery.isEmpty() && menu.findItem(clearMenuId) == null) {
            // Entrar la cadena "Clear" en un objeto MenuItem llamado clear.
            MenuItem clear = menu.add(Menu.NONE, clearMenuId, Menu.NONE, getString(R.string.clear));
            // Iniciar el icono del objeto clear
            clear.setIcon(R.drawable.ic_clear_white_24dp);
            // Establecer la visualización del objeto clear como un boton de accion.
            clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    // --  BroadcastReceivers ---  newInvitationReceiver, listReceiver  --

    private BroadcastReceiver newInvitationReceiver = new BroadcastReceiver() {
        private void reload() {
            // An active search is run again, as a refresh does, so the results keep its query.
            if (searchQuery.isEmpty())
                loadRequests(false, true);
            else {
                resetList();
                filterRequests();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is delayed by 800 ms after the broadcast and runs without the progress
            // bar, as a full reset request.
            new Handler().postDelayed(() -> reload(), 800);
        }
    };

    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String responseFromServer = intent.getStringExtra("list");
                hideProgress();
                final JSONObject root = new JSONObject(responseFromServer);

                totalPages = root.getInt("totalPages");
                sizePage = root.getInt("sizePage");
                invitationsCount = root.getInt("totalInvitations");
                // When the reply carries withPostReset, the current rows are dropped and page goes
                // back to 1 before the new data is added. The reply then replaces the list instead
                // of extending it.
                if (new JSONObject(responseFromServer).optBoolean("withPostReset", false)) {
                    resetList();
                }
                
                JSONArray data = root.getJSONArray("data");
                // Each reply's rows are appended to the current items, which is how successive
                // pages build up one list.
                adapter.items = AppUtils.copyJsonObjects(data, adapter.items);
                if (adapter.items.length() == 0 && !searchQuery.isEmpty()) {
                    Toast toast = Toast.makeText(context, context.getString(R.string.peopleSearchEmpty),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                updateTabTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // --  Manejador de mensajes. ---  DialogInterface deleteConfirmListener -----
    private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        // Solo el botón positivo (DialogInterface.BUTTON_POSITIVE) rechaza todas las invitaciones.
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Any other button, including "No", leaves the invitations untouched.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                declineAll();
            }
        }
    };

    // --  Adaptador del listado de invitaciones de perfil. ---  RequestsAdapter ----
    public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.RequestViewHolder> {

        private final TypedValue typedValue = new TypedValue();
        private int background;
        public JSONArray items;
        // Filas extra del listado: el anuncio al inicio y el indicador de carga al final.
        private int extraItems = 2;


        // Constructor del adaptador.
        public RequestsAdapter(Context context, JSONArray items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            background = typedValue.resourceId;
            this.items = items;
        }

        // Viewholder para cada registro de la lista.
        @Override
        public RequestsAdapter.RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == adViewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.nativetemplate, parent, false);
                return new RequestsAdapter.RequestViewHolder(row, viewType);
            }

            if (viewType == footerViewType) {
                RelativeLayout row = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);
                return new RequestsAdapter.RequestViewHolder(row, viewType);
            }

            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_requests, parent, false);
            row.setBackgroundResource(background);
            return new RequestsAdapter.RequestViewHolder(row, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return adViewType;
            }
            if (position == getItemCount() - 1) {
                return footerViewType;
            }
            // Data rows return their own position as the view type, so every data row has a
            // distinct type. The ad (-1) and footer (-2) types are negative and can never collide
            // with a data position, which is always at least 1.
            return position;
        }

        @Override
        public void onBindViewHolder(final RequestsAdapter.RequestViewHolder holder, final int position) {
            if (getItemViewType(position) == footerViewType) {
                // With no data rows, the footer is stretched to 325dp so the progress bar fills
                // the empty screen. Once rows exist it shrinks back to wrap_content.
                if (getItemCount() == extraItems) {
                    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                    params.height = (int) AppUtils.dpToPx(325, holder.itemView.getContext());
                    holder.itemView.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.itemView.setLayoutParams(params);
                }
                return;
            }

            if (getItemViewType(position) == adViewType) {
                // The ad is bound only once it has loaded and when showSubscriptionDialog(false,
                // ...) returns false. Otherwise the ad row stays as inflated.
                if (nativeAd != null && !AppUtils.showSubscriptionDialog(false, getActivity())) {
                    TemplateView templateView = holder.itemView.findViewById(R.id.my_template);
                    templateView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    templateView.setNativeAd(nativeAd);
                }
                return;
            }

            // Position 0 is always the ad row, so data rows are shifted by one. Position 1 reads
            // items[0], and the footer sits at position items.length() + 1.
            final int index = position - 1;
            try {
                // Declaraciones de tipo local
                final String username;
                final int id;
                String country;
                String city;

                // Tomar el nombre
                String name = items.getJSONObject(index).getString("fromp__name");
                // Tomar el username
                username = items.getJSONObject(index).getString("fromp__user__username");
                // Tomar el id
                id = items.getJSONObject(index).getInt("fromp__id");
                // Establecer el país de origen
                country = AppUtils.base64Decode(items.getJSONObject(index).getString("fromp__country"));
                country = AppUtils.localizeUnknown(country, context);
                // Establecer la ciudad de origen.
                city = AppUtils.base64Decode(items.getJSONObject(index).getString("fromp__city"));
                city = AppUtils.localizeUnknown(city, context);
                // The location is displayed as "city, country", with the separator appended to the
                // city.
                city = city + ", ";

                // Tomar la URL del avatar del request.
                String urlAvatar = items.getJSONObject(index).getString("fromp__profile_picture_thumb");

                AppUtils.loadProfileImage(urlAvatar, getActivity(), holder.avatarView, true);
                int reputation = items.getJSONObject(index).getInt("reputation");
                // A reputation below 0 shows the warning and the help link, 2 or more shows the
                // good badge, and 0 or 1 shows neither.
                if (reputation < 0) {
                    holder.goodReputationView.setVisibility(View.GONE);
                    holder.beCarefulView.setVisibility(View.VISIBLE);
                    holder.whatIsThisView.setVisibility(View.VISIBLE);
                    holder.whatIsThisView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtra("title", getString(R.string.whatIsThis));
                            intent.putExtra("message", getString(R.string.badReputation));
                            startActivity(intent);
                        }
                    });
                } else if (reputation >= 2) {
                    holder.goodReputationView.setVisibility(View.VISIBLE);
                    holder.beCarefulView.setVisibility(View.GONE);
                    holder.whatIsThisView.setVisibility(View.GONE);
                } else {
                    holder.beCarefulView.setVisibility(View.GONE);
                    holder.whatIsThisView.setVisibility(View.GONE);
                    holder.goodReputationView.setVisibility(View.GONE);
                }

                // Si el nombre esta vacio, mostrar el username en su lugar
                name = name.isEmpty() ? username : AppUtils.base64Decode(name);
                holder.usernameView.setText(name);
                // La ubicación se muestra como "ciudad, país".
                holder.locationView.setText(city + country);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.requestProfileInfo(username, InvitationsFragment.this.username, index, getActivity());
                    }
                });

                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.infoAcceptRequest),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

                holder.blockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.infoBlockRequest),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });

                // Establecer la funcion onLongClickListener para el botón aceptar
                // para cada elemento del listado de invitaciones.
                holder.acceptButton.setOnLongClickListener(new View.OnLongClickListener() {
                    private void refreshPrincipal() {
                        ((PrincipalTabs) getActivity()).refreshLists(false, true);
                    }

                    @Override
                    public boolean onLongClick(View v) {
                        // Muestra una alerta que indica que se agrego el usuario a los amigos.
                        Toast.makeText(v.getContext(), R.string.acceptedFriend, Toast.LENGTH_SHORT).show();
                        // Define las nuevas invitaciones como la lista de invitaciones sustrayendo
                        // el item asociado y llama al agente removeAt para eliminar dicho
                        // registro.
                        items = AppUtils.removeAt(items, index);
                        // Se actualiza la petición.
                        updateRequest(username, true);
                        notifyDataSetChanged();
                        // The other lists of the host activity are refreshed 800 ms after an
                        // accept.
                        new Handler().postDelayed(() -> refreshPrincipal(), 800);
                        return true;
                    }
                });
                // Establecer la funcion onLongCLickListener para el botón bloquear
                // para cada elemento del listado de invitaciones.
                holder.blockButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Enviar un toast que muestra un mensaje que representa el bloqueo sobre
                        // el usuario.
                        Toast.makeText(v.getContext(),
                                getResources().getQuantityText(R.plurals.usersWasBlocked, 1), Toast.LENGTH_SHORT).show();
                        // Define las nuevas invitaciones como la lista de invitaciones sustrayendo
                        // el item asociado y llama al agente removeAt para eliminar dicho
                        // registro.
                        items = AppUtils.removeAt(items, index);
                        // Se actualiza la petición.
                        updateRequest(username, false);
                        // Se actualiza el listado.
                        notifyDataSetChanged();
                        return true;
                    }
                });
                // Si el ítem cargado es el último de la lista de invitaciones y la
                // página es menor al número de páginas calculado con el total de
                // invitaciones y el tamaño de página, se carga la siguiente página.
                if (index == items.length() - 1) {
                    // The next page is requested when the last data row is bound. For example, 45
                    // invitations with sizePage 20 gives ceil(2.25) = 3 pages, so page stops
                    // growing at 3. Both values come from the last server reply.
                    if (page < Math.ceil((double) invitationsCount / sizePage)) {
                        page++;
                        if (searchQuery.isEmpty()) {
                            loadRequests(true, false);
                        } else
                            filterRequests();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }



        @Override
        public int getItemCount() {
            // There are always two extra rows, the ad first and the loading footer last. An empty
            // list still has 2 rows.
            return items.length() + extraItems;
        }

        // Clase interna para instanciar el ViewHolder
        public class RequestViewHolder extends RecyclerView.ViewHolder {
            // imagen a ser cargada
            public ImageView avatarView;
            // nombre a ser cargado
            public TextView usernameView;
            public TextView beCarefulView;
            public TextView goodReputationView;
            public TextView whatIsThisView;
            // ubicación a ser cargada
            public TextView locationView;
            // Boton aceptar
            public Button acceptButton;
            // Boton bloquear
            public Button blockButton;

            public RequestViewHolder(View v, int viewType) {
                super(v);
                // Ad and footer holders skip the row lookups, so their row fields stay null. The
                // footer holder also sets the fragment's progressBar, so showProgress and
                // hideProgress do nothing until a footer has been created.
                if (viewType == adViewType || viewType == footerViewType) {
                    if (viewType == footerViewType) {
                        progressBar = v.findViewById(R.id.progressBarSmall);
                    }
                    return;
                }
                avatarView = v.findViewById(R.id.img);
                usernameView = v.findViewById(R.id.username);
                beCarefulView = v.findViewById(R.id.beCareful);
                goodReputationView = v.findViewById(R.id.goodReputation);
                whatIsThisView = v.findViewById(R.id.whatIsThis);
                locationView = v.findViewById(R.id.location);
                acceptButton = v.findViewById(R.id.acceptButton);
                blockButton = v.findViewById(R.id.BlockButton);
            }


            @Override
            public String toString() {
                return super.toString() + " '" + usernameView.getText();
            }
        }
    }

    // --  Metodo setupSearch. ---  ------
    private void setupSearch() {
        // Referencia al servicio de búsqueda.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Referencia al objeto de búsqueda.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Setear texto de introducción.
        searchView.setQueryHint(getString(R.string.name_username_topic));
        // Establecer la información del searchable.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Encoger el texto del searchable.
        AppUtils.setSearchTextSize(searchView);
        // Establecer la función del evento onTouch para el searchable.
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (searchView.isIconified()) {
                    if (menu.findItem(R.id.filterInvitations) != null)
                        menu.findItem(R.id.filterInvitations).setVisible(false);

                    if (menu.findItem(R.id.declineInvitations) != null)
                        menu.findItem(R.id.declineInvitations).setVisible(false);
                    actionBar.setTitle("");
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (menu.findItem(R.id.filterInvitations) != null) {
                    String username = preferences.getString("usernameUser", "");
                    // When search closes, the filter option reappears only for "admin", while
                    // decline-all is shown for everyone.
                    if (username.equals("admin")) {
                        menu.findItem(R.id.filterInvitations).setVisible(true);
                    }
                }
                if (menu.findItem(R.id.declineInvitations) != null) {
                    menu.findItem(R.id.declineInvitations).setVisible(true);
                }

                actionBar.setTitle(getResources().getString(R.string.app_name));
                return false;
            }
        });
    }

    // --  Método setupAdapter. ---  RecyclerView.Adapter----------
    private void setupAdapter() {
        adapter = new RequestsAdapter(context, new JSONArray());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        // A rebuilt view starts empty, so paging starts again from the first page.
        page = 1;
    }


    // -------  Método clearSearch
    public void clearSearch() {
        // el query sera establecido como cadena vacia
        searchQuery = "";
        // establecer cuadro de texto vacio
        searchView.setQuery("", false);
        // iconifica el cuadro de texto.
        searchView.setIconified(true);
    }

    // Quita la opción "Borrar", recarga el listado y limpia la búsqueda.
    public void clearSearchAndReload() {
        // The list is reset and reloaded without a query, then the search box is emptied and the
        // menu rebuilt. Because searchQuery is empty by then, onPrepareOptionsMenu does not add
        // the "Clear" item again.
        menu.removeItem(clearMenuId);
        reloadRequests();
        clearSearch();
        getActivity().invalidateOptionsMenu();
    }

    // --  Metodo updateRequest. ---  Boolean -----
    private void updateRequest(String to, Boolean accepted) {
        // The counter and tab title are decremented locally before the RPC is sent. They are not
        // restored if the request fails.
        invitationsCount--;
        updateTabTitle();
        // Un objeto tipo Map donde seran almacenados los datos del request
        Map<String, Object> map = new HashMap<>();
        // Se coloca el nombre en "to_username" (que es el usuario del listado de invitaciones)
        map.put("to_username", to);
        // Se coloca el nombre del usuario actual.
        map.put("from_username", username);
        // Se coloca el tipo de accion realizado.
        map.put("accepted", accepted);
        // Se envia la solicitud.
        ServiceLauncher.sendRpc(context, map, "update_list_requests");
    }

    private void updateTabTitle() {
        // The method does nothing once the fragment is detached, since the tab lives in the host
        // activity.
        if (this.getActivity() == null) {
            return;
        }
        // The invitations tab is expected at index 2 of the host's tab layout.
        TabLayout.Tab tab = ((PrincipalTabs) getActivity()).tabLayout.getTabAt(2);
        if (tab != null) {
            tab.setText(getString(R.string.invitations_count, invitationsCount));
        }
    }


    // ------- Método reloadRequests --------------------------------------------------------------
    public void reloadRequests() {
        resetList();
        loadRequests(true, false);
    }

    public boolean isSearchExpanded() {
        return !searchView.isIconified();
    }


    // --  Método filterRequests. --- showProgress -----------------------------------
    public void filterRequests() {
        showProgress();
        String username = preferences.getString("usernameUser", "");
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("query", searchQuery);
        map.put("page", page);
        ServiceLauncher.sendRpc(context, map, "filter_requests");
        // The swipe spinner is stopped as soon as the request is sent, not when the reply arrives.
        refreshLayout.setRefreshing(false);
    }
    // -------  Método resetList -----------------------------------------------------------------
    // Estado inicial de la lista de invitaciones
    private void resetList() {
        adapter.items = new JSONArray();
        page = 1;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    // ------- Método showProgress ---------------------------------------------------------------
    // muestra la pantalla de cargar
    private void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    // --  Método hideProgress. -------------------------------------------
    // oculta la pantalla de cargar
    private void hideProgress() {
        // Si el progressBar es diferente de nulo ocultar el progressBar con un View.gone
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * The list, page and counter are cleared locally before the server is asked to decline
     * everything.
     */
    public void declineAll() {
        resetList();
        invitationsCount = 0;
        updateTabTitle();
        Map<String, Object> map = new HashMap<>();
        map.put("from_username", username);
        ServiceLauncher.sendRpc(context, map, "decline_invitations");
    }

    public void showDeleteConfirm() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.areYouSureDeleteInvitations))
                .setPositiveButton(getString(R.string.yes), deleteConfirmListener)
                .setNegativeButton("No", deleteConfirmListener)
                .show();
    }


    // --  Metodo loadRequests. ---  showProgress -----------------------------------------------
    public void loadRequests(boolean showProgress, boolean withPostReset) {
        // A reset always asks for page 1 and sets withPostReset. The reply then
        // replaces the list through the receiver, and this.page is left untouched here.
        int page = withPostReset ? 1 : this.page;
        if (showProgress) showProgress();
        String orderBy = preferences.getString("order_invitations", "by_reputation");
        // HashMap identificado por String (nombre) y Objeto (valor/documento).
        Map<String, Object> map = new HashMap<>();
        // Nombre del usuario actual.
        map.put("username", username);
        map.put("withPostReset", withPostReset);
        map.put("orderBy", orderBy);
        // Se define un contador que identificará la página a cargar.
        map.put("page", page);
        // Se envia la solicitud.
        ServiceLauncher.sendRpc(context, map, "getRequests");
        // The swipe spinner is stopped right after sending, and the receiver hides the footer
        // progress when the reply comes back.
        refreshLayout.setRefreshing(false);


    }

    public void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    // --  Metodo handleSearchIntent. ---  resetList, filterRequests -------
    public void handleSearchIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // The query is taken from the search intent and then drives filterRequests and the
            // "Clear" item.
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            getActivity().invalidateOptionsMenu();
            // Resetear la lista
            resetList();
            // Filtrar solicitudes
            filterRequests();
            // Validar existencia de clearMenuId (Id del menu "Borrar").
            if (menu.findItem(clearMenuId) == null) {
                MenuItem clear = menu.add(Menu.NONE, clearMenuId, Menu.NONE, getString(R.string.clear));
                clear.setIcon(R.drawable.ic_clear_white_24dp);
                clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // The search box is collapsed but keeps the query text, so the active filter stays
            // visible.
            searchView.setIconified(true);
            searchView.setQuery(searchQuery, false);
        }
    }
    // Ciclo de vida del fragmento
    @Override
    public void onResume() {
        super.onResume();
    }

    // Guarda el estado actual del listado.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Colocamos el estado actual del listado si el recyclerView es diferente de null.
        if (recyclerView != null) {
            // The scroll state is kept in a field, not in outState, so it is restored in
            // onCreateView only while this same fragment instance survives.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        // Guarda los Elementos de la instancia previa.
        super.onSaveInstanceState(outState);
    }
}
