// Stand-in for VMware vCenter, which the EchOS server's virtualization API (013_vmware,
// yavijava) talks to: govmomi's vCenter simulator (Debian golang-github-vmware-govmomi-dev)
// with its VPX inventory (a datacenter, a cluster, hosts, VMs, the "Resources" pool and the
// customization specs vcsim-linux and vcsim-linux-static), served over plain http on a loopback
// address. The VMs named by -template are marked as templates (what a vCenter admin does before
// EchOS clones hosts from them). Prints the SDK URL, then serves until it is stopped.
//
//	GO111MODULE=off GOPATH=/usr/share/gocode go run stubs/vcsim/vcsim.go -port 8989 -template DC0_H0_VM0
package main

import (
	"context"
	"flag"
	"fmt"
	"log"
	"net"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/signal"
	"regexp"
	"strconv"
	"strings"
	"syscall"

	"github.com/vmware/govmomi"
	"github.com/vmware/govmomi/find"
	"github.com/vmware/govmomi/object"
	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// datastoreUrls gives each VM the config.datastoreUrl list that vCenter fills and the simulator
// leaves empty (the virtualization API reads it): after the model is built and whenever an
// object changes (a clone task's completion among them).
type datastoreUrls struct{}

func (datastoreUrls) Reference() types.ManagedObjectReference {
	return types.ManagedObjectReference{Type: "EchosDatastoreUrls", Value: "datastoreUrls"}
}

func (datastoreUrls) PutObject(mo.Reference) {}

func (datastoreUrls) RemoveObject(types.ManagedObjectReference) {}

func (datastoreUrls) UpdateObject(mo.Reference, []types.PropertyChange) {
	fillDatastoreUrls()
}

func fillDatastoreUrls() {
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		if vm.Config == nil || len(vm.Config.DatastoreUrl) == len(vm.Datastore) {
			continue
		}
		var urls []types.VirtualMachineConfigInfoDatastoreUrlPair
		for _, ref := range vm.Datastore {
			ds := simulator.Map.Get(ref).(*simulator.Datastore)
			urls = append(urls, types.VirtualMachineConfigInfoDatastoreUrlPair{Name: ds.Name, Url: ds.Summary.Url})
		}
		vm.Config.DatastoreUrl = urls
	}
}

// moRef is a ManagedObjectReference as the simulator writes it in a property value: the
// xsi:type attribute before the reference's own type attribute.
var moRef = regexp.MustCompile(`(XMLSchema-instance:type="ManagedObjectReference") (type="[^"]*")`)

// typeFirst serves the simulator's responses with a reference's type attribute first, as vCenter
// writes it: yavijava takes the first attribute named type.
func typeFirst(h http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		rec := httptest.NewRecorder()
		h.ServeHTTP(rec, r)
		body := moRef.ReplaceAll(rec.Body.Bytes(), []byte("$2 $1"))
		for k, v := range rec.Header() {
			w.Header()[k] = v
		}
		w.Header().Set("Content-Length", strconv.Itoa(len(body)))
		w.WriteHeader(rec.Code)
		_, _ = w.Write(body)
	})
}

// taskManager is the simulator's TaskManager with the task history collector that vCenter has
// and the simulator lacks (the virtualization API finds a clone task through it).
type taskManager struct {
	mo.TaskManager
	m *simulator.TaskManager
}

func (t *taskManager) CreateCollectorForTasks(ctx *simulator.Context, req *types.CreateCollectorForTasks) soap.HasFault {
	c := &taskCollector{}
	c.Self.Type = "TaskHistoryCollector"
	c.Filter = req.Filter
	t.m.Lock()
	for _, ref := range t.m.RecentTask {
		if task, ok := simulator.Map.Get(ref).(*simulator.Task); ok && entityMatches(task.Info.Entity, req.Filter.Entity) {
			c.tasks = append(c.tasks, task.Info)
		}
	}
	t.m.Unlock()
	return &methods.CreateCollectorForTasksBody{
		Res: &types.CreateCollectorForTasksResponse{Returnval: ctx.Session.Put(c).Reference()},
	}
}

// entityMatches tells whether a task's entity is the filter's entity or, as its recursion
// option says, a child or descendant of it.
func entityMatches(ref *types.ManagedObjectReference, f *types.TaskFilterSpecByEntity) bool {
	if f == nil {
		return true
	}
	for depth := 0; ref != nil; depth++ {
		if *ref == f.Entity {
			switch f.Recursion {
			case types.TaskFilterSpecRecursionOptionSelf:
				return depth == 0
			case types.TaskFilterSpecRecursionOptionChildren:
				return depth == 1
			default:
				return true
			}
		}
		e, ok := simulator.Map.Get(*ref).(mo.Entity)
		if !ok {
			return false
		}
		ref = e.Entity().Parent
	}
	return false
}

type taskCollector struct {
	mo.TaskHistoryCollector
	tasks []types.TaskInfo
	pos   int
}

func (c *taskCollector) ReadNextTasks(req *types.ReadNextTasks) soap.HasFault {
	end := c.pos + int(req.MaxCount)
	if end > len(c.tasks) {
		end = len(c.tasks)
	}
	body := &methods.ReadNextTasksBody{Res: &types.ReadNextTasksResponse{Returnval: c.tasks[c.pos:end]}}
	c.pos = end
	return body
}

func (c *taskCollector) DestroyCollector(ctx *simulator.Context, req *types.DestroyCollector) soap.HasFault {
	ctx.Session.Remove(req.This)
	return &methods.DestroyCollectorBody{Res: new(types.DestroyCollectorResponse)}
}

func main() {
	host := flag.String("host", "127.0.0.1", "address to listen on")
	port := flag.Int("port", 8989, "port to listen on (0: a free one)")
	templates := flag.String("template", "", "comma-separated names of VMs to mark as templates")
	flag.Parse()

	// yavijava 6.0 speaks the vSphere 6.0 API and rejects fields it does not know:
	// the service content holds only the managers of 6.0
	sc := &vpx.ServiceContent
	sc.VStorageObjectManager, sc.HostSpecManager, sc.CryptoManager = nil, nil, nil
	sc.HealthUpdateManager, sc.FailoverClusterConfigurator, sc.FailoverClusterManager = nil, nil, nil

	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()

	fillDatastoreUrls()
	tm := simulator.Map.Get(*sc.TaskManager).(*simulator.TaskManager)
	simulator.Map.Put(&taskManager{TaskManager: tm.TaskManager, m: tm})
	simulator.Map.AddHandler(datastoreUrls{})

	model.Service.Listen = &url.URL{Host: net.JoinHostPort(*host, "0")}
	s := model.Service.NewServer()
	defer s.Close()

	l, err := net.Listen("tcp", net.JoinHostPort(*host, strconv.Itoa(*port)))
	if err != nil {
		log.Fatal(err)
	}
	go func() {
		log.Fatal(http.Serve(l, typeFirst(model.Service.ServeMux)))
	}()
	u := *s.URL
	u.Host = l.Addr().String()

	ctx := context.Background()
	c, err := govmomi.NewClient(ctx, &u, true)
	if err != nil {
		log.Fatal(err)
	}
	finder := find.NewFinder(c.Client, true)
	dc, err := finder.DefaultDatacenter(ctx)
	if err != nil {
		log.Fatal(err)
	}
	finder.SetDatacenter(dc)
	for _, name := range strings.Split(*templates, ",") {
		if name == "" {
			continue
		}
		vm, err := finder.VirtualMachine(ctx, name)
		if err == nil {
			var task *object.Task
			if task, err = vm.PowerOff(ctx); err == nil {
				if err = task.Wait(ctx); err == nil {
					err = vm.MarkAsTemplate(ctx)
				}
			}
		}
		if err != nil {
			log.Fatalf("cannot make %s a template: %v", name, err)
		}
	}
	_ = c.Logout(ctx)
	u.User = nil
	fmt.Printf("vcsim listening on %s\n", u.String())

	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
}
