/*
 * Builds the navigation panel. It holds an expandable list whose groups are the Voorraad items and
 * whose children are each item's Productgroepen, plus an order-number spinner that is shown only
 * when the data has order numbers. onCreateView inflates the layout, wires the listeners and
 * resets the flags, and onResume then fills both adapters from Session.Instance. A tap on a group
 * or child goes through activeerVoorraad to MainActivity. A spinner pick goes to
 * MainActivity.changeOrdernummer. Only one group stays expanded at a time, and groupExpanded
 * tracks which one.
 */
package welvavia.shopping;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class NavigatieFragment extends Fragment {

    /**
     * Set in onCreateView; initUI, setListAdapter and the group handlers all use it, so the view
     * must be created before they run.
     */
    ExpandableListView list;
    LinearLayout orderKeuze;
    Spinner ordernummer;
    OrdernummerAdapter ordernummerAdapter;
    Voorraden voorraden;
    VoorraadProductgroepAdapter adapter;
    Boolean uiInitialized = false;
    /**
     * Index of the single expanded group, or -1 when none; onGroupExpanded and onGroupCollapse
     * keep it current.
     */
    int groupExpanded = -1;
    Boolean updateUI = false;
    /**
     * True until the first spinner selection event after a view is created; that first event
     * changes the order number but does not mark it as confirmed.
     */
    protected boolean eersteKeerOrdernummerItemSelected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // initUI runs before super.onResume. It builds the lists at most once per view. If the
        // session is not yet authenticated, nothing is built and a later resume tries again.
        initUI();
        super.onResume();
    }

    private void initUI() {
        // Because of this guard, voorraden is read only once per view. Later resumes do not
        // rebuild the adapters.
        if (!uiInitialized && Session.Instance.isAuthenticated) {
            uiInitialized = true;
            voorraden = Session.Instance.getVoorraden(getActivity(), false);
            adapter = new VoorraadProductgroepAdapter(getActivity(), voorraden.Items);
            // setListAdapter writes to list, which only exists after onCreateView, so initUI must
            // not run before the view is made.
            this.setListAdapter(adapter);

            if (voorraden.HasOrdernummers()) {
                orderKeuze.setVisibility(LinearLayout.VISIBLE);
                ordernummerAdapter = new OrdernummerAdapter(getActivity(), android.R.layout.simple_spinner_item, voorraden.Ordernummers);
                ordernummerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ordernummer.setAdapter(ordernummerAdapter);
                // With LeverdatumBevestigen off, the spinner is preset to the session's current
                // order number; otherwise it keeps the adapter's first item.
                if (!Config.LeverdatumBevestigen) {
                    ordernummer.setSelection(voorraden.getOrdernummerPosition(Session.Instance.ordnr));
                }
            } else {
                orderKeuze.setVisibility(LinearLayout.GONE);
            }

            // After the lists are rebuilt the order number counts as unconfirmed; only a later
            // spinner pick sets ordnrBevestigd to true again.
            Session.Instance.ordnrBevestigd = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Session.Instance.ordnrBevestigd = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateUI = true;
        // A new view gets its adapters again, and its first spinner selection is automatic.
        uiInitialized = false;
        eersteKeerOrdernummerItemSelected = true;

        // The cast requires the host activity to be a MainActivity, otherwise it throws
        // ClassCastException; registering lets the activity call back into this fragment.
        MainActivity main = (MainActivity) getActivity();
        main.setNavigatieActivity(this);

        View v = inflater.inflate(R.layout.navigatie, container, false);

        list = (ExpandableListView) v.findViewById(R.id.expandableListView1);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                onGroupExpanded(groupPosition);
            }
        });
        list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                NavigatieFragment.this.onGroupCollapse(groupPosition);
            }
        });
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the default handling in place, so a group tap both
                // activates the stock and expands or collapses the group.
                activeerVoorraad(groupPosition, -1);
                return false;
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                activeerVoorraad(groupPosition, childPosition);
                return false;
            }
        });

        ordernummer = (Spinner) v.findViewById(R.id.vertrekdag);

        orderKeuze = (LinearLayout) v.findViewById(R.id.orderKeuzeLayout);

        if (Config.Leverdatum) {
            TextView vertrekdag = (TextView) v.findViewById(R.id.textView1);
            vertrekdag.setText(R.string.Leverdatum);
        }

        ordernummer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                // The first event only clears the flag, and each later event confirms the choice;
                // both cases still pass the order number on.
                if (eersteKeerOrdernummerItemSelected) {
                    eersteKeerOrdernummerItemSelected = false;
                } else {
                    Session.Instance.ordnrBevestigd = true;
                }

                // position indexes voorraden.Ordernummers, the same list the spinner adapter was
                // built from in initUI.
                getMain().changeOrdernummer(voorraden.Ordernummers.get(position).Value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return v;
    }

    MainActivity getMain() {
        return (MainActivity) getActivity();
    }

    /**
     * position is the group index and productgroepPosition is the child index, or -1 for the group
     * itself; a negative group index does nothing.
     */
    protected void activeerVoorraad(int position, int productgroepPosition) {
        if (position >= 0) {
            Voorraad voorraad = voorraden.Items.get(position);

            this.adapter.setSelected(position);

            // For example, a tap on group 2 sends Items[2].DefaultCelcod, while a tap on child
            // (2,1) sends Items[2].Productgroepen[1].Code.
            String code = productgroepPosition < 0
                    ? voorraad.DefaultCelcod
                    : voorraad.Productgroepen.get(productgroepPosition).Code;

            MainActivity main = (MainActivity) this.getActivity();
            main.activeerVoorraad(voorraad.Code, code, 0, true);

            // Group taps (-1) and children 0 to 2 scroll the list to the group; a tap on child 3
            // or later does not scroll.
            if (productgroepPosition < 3)
                this.list.smoothScrollToPosition(position);
        }
    }

    /**
     * collapseGroup fires the collapse listener, which sets groupExpanded to -1; the next line
     * then stores the new group, so at most one group stays open.
     */
    void onGroupExpanded(int groupPosition) {
        if (groupExpanded >= 0) {
            list.collapseGroup(groupExpanded);
        }
        groupExpanded = groupPosition;
    }

    void onGroupCollapse(int groupPosition) {
        groupExpanded = -1;
    }

    /**
     * Called from a group row's button. Expanding goes through onGroupExpanded, which first
     * collapses the group that was open before.
     */
    protected void toggleGroup(final int gp) {
        if (groupExpanded == gp) {
            list.collapseGroup(gp);
        } else {
            list.expandGroup(gp);
        }
    }

    ListView getListView() {
        return this.list;
    }

    void setListAdapter(BaseExpandableListAdapter adapter) {
        list.setAdapter(adapter);
    }

    /**
     * Groups are Voorraad items and children are their Productgroepen, with ids equal to
     * positions.
     */
    public class VoorraadProductgroepAdapter extends BaseExpandableListAdapter {
        Context context;
        List<Voorraad> voorraden;
        int selectedPosition = -1;
        boolean noExpand = false;

        public VoorraadProductgroepAdapter(Context context, List<Voorraad> voorraden) {
            this.context = context;
            this.voorraden = voorraden;
        }

        public void setSelected(int position) {
            this.selectedPosition = position;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return voorraden.get(groupPosition).Productgroepen.get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getVoorraadView() {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v;
            v = vi.inflate(R.layout.navigatie_voorraad, null);

            return v;
        }

        public TextView getGenericView() {
            // Converts 32 dp to pixels for the row height; at a display density of 2.0 this gives
            // 64 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px);

            TextView textView = new TextView(getActivity());
            // The left padding set below is 36 raw pixels, not dp.
            textView.setLayoutParams(lp);
            // Center the text vertically
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Set the text starting position
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView textView;

            if (convertView == null) {
                textView = getGenericView();
            } else {
                textView = (TextView) convertView;
            }

            // setHeight takes raw pixels and is applied again on every bind, recycled views
            // included.
            textView.setHeight(25);
            // A child's text is Productgroep.toString, which is its Omschrijving.
            textView.setText(getChild(groupPosition, childPosition).toString());
            return textView;
        }

        public int getChildrenCount(int groupPosition) {
            return voorraden.get(groupPosition).Productgroepen.size();
        }

        public Object getGroup(int groupPosition) {
            return voorraden.get(groupPosition);
        }

        public int getGroupCount() {
            return voorraden.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            VoorraadHolder holder;

            // A new row gets a holder and one click listener. The listener reads
            // groupHolder.groupPosition at click time, so a recycled row toggles the group it
            // shows now.
            if (convertView == null) {
                convertView = getVoorraadView();
                holder = new VoorraadHolder();
                holder.omschrijving = (TextView) convertView.findViewById(R.id.omschrijving);
                holder.button = convertView.findViewById(R.id.button1);

                final VoorraadHolder groupHolder = holder;
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleGroup(groupHolder.groupPosition);
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (VoorraadHolder) convertView.getTag();
            }

            // This must be updated on every bind so that the row's button toggles the right group
            // after the row is recycled.
            holder.groupPosition = groupPosition;
            holder.omschrijving.setText(getGroup(groupPosition).toString());

            return convertView;
        }

        /**
         * Ids are plain positions, so they stay stable only while the list of Voorraad items does
         * not change order.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Children must be selectable, or the child click listener never fires.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class VoorraadHolder {
            TextView omschrijving;
            int groupPosition;
            View button;
        }
    }


}
